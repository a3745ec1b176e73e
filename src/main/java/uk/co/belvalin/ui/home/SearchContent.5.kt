package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun SearchTabButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    SearchPillButton(
        text = text,
        selected = selected,
        height = 29.dp,
        horizontalPadding = 15.dp,
        modifier = modifier,
        onClick = onClick,
    )
}

@Composable
private fun SearchFilterButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    SearchPillButton(
        text = text,
        selected = selected,
        height = 25.dp,
        horizontalPadding = 10.dp,
        modifier = modifier,
        onClick = onClick,
    )
}

@Composable
private fun SearchPillButton(
    text: String,
    selected: Boolean,
    height: Dp,
    horizontalPadding: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Selection is also written into semantics so accessibility services can report which pill is
    // selected.
    BelvaLinActionButton(
        text = text,
        onClick = onClick,
        modifier = modifier.semantics { this.selected = selected },
        selected = selected,
        height = height,
        horizontalPadding = horizontalPadding,
    )
}

/**
 * Both isFocused and isPressed read and write the same value, so give each its own MutableState or
 * focus and press changes will overwrite each other.
 */
private var MutableState<Boolean>.isFocused: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isPressed: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun MutableState<Boolean>.setPressed() {
    isPressed = true
}

private fun MutableState<Boolean>.clearPressed() {
    isPressed = false
}

/**
 * Copies only isFocused, so focus held by a child leaves this false.
 */
private fun MutableState<Boolean>.setFocused(focusState: FocusState) {
    isFocused = focusState.isFocused
}
