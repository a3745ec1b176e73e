/*
 * Draws a compact single-line search field whose text is owned by the caller: query comes in and
 * every edit goes back out through onQueryChange. With requireClickToEdit false the field can be
 * typed into as soon as it has focus. With it true, the field stays read-only until a center or
 * Enter key press or a tap sets the local editing flag. A LaunchedEffect then turns that flag into
 * a focus request and shows the soft keyboard. Losing focus clears editing and hides the keyboard,
 * so each visit needs a fresh confirmation, and focus also picks the background gradient and
 * border colour.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * The field keeps no text of its own, so if the caller does not write the new value back into
 * query, typed characters vanish on the next recomposition.
 */
@Composable
fun BelvaLinSectionSearchField(
    query: String,
    hint: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    fieldWidth: Dp = 176.dp,
    requireClickToEdit: Boolean = false,
) {
    // Mirrors the focus state reported by onFocusChanged and is used only to choose the styling.
    var focused by remember { mutableStateOf(false) }
    // remember takes the initial value only on first composition, so in normal mode editing starts
    // true and the field is never read-only.
    var editing by remember { mutableStateOf(!requireClickToEdit) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }

    // In click-to-edit mode the keyboard follows the editing state.
    LaunchedEffect(editing, requireClickToEdit) {
        // The effect reruns whenever editing or the mode changes; outside click-to-edit mode it
        // leaves focus and the keyboard alone.
        if (requireClickToEdit) {
            if (editing) {
                focusRequester.requestFocus()
                keyboardController?.show()
            } else {
                keyboardController?.hide()
            }
        }
    }

    // readOnly is true only when requireClickToEdit is true and editing is false, so in that state
    // key presses move no text.
    BasicTextField(
        value = query,
        onValueChange = onQueryChange,
        readOnly = requireClickToEdit && !editing,
        textStyle = TextStyle(
            color = primaryText,
            fontSize = 9.5.sp,
            fontWeight = FontWeight.Medium
        ),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        singleLine = true,
        cursorBrush = SolidColor(accentBright),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.CenterStart
            ) {
                // The hint is drawn under the inner text field and only while the query is
                // empty, so it disappears with the first typed character.
                if (query.isEmpty()) {
                    Text(
                        text = hint,
                        color = tertiaryText,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The inner field is drawn after the hint, so the cursor and text sit on top of
                // it.
                innerTextField()
            }
        },
        modifier = modifier
            .belvaLinRememberFocus(
                key = "catalogue-search",
                focusRequester = focusRequester
            )
            .width(fieldWidth)
            .height(23.dp)
            .focusRequester(focusRequester)
            .onPreviewKeyEvent { keyEvent ->
                if (requireClickToEdit &&
                    !editing &&
                    keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.DirectionCenter ||
                        keyEvent.key == Key.Enter ||
                        keyEvent.key == Key.NumPadEnter)
                ) {
                    // Consuming the press keeps it from also reaching the text field; the effect
                    // above then requests focus and shows the keyboard.
                    editing = true
                    true
                } else {
                    // Every other key, including D-pad moves and presses while already editing,
                    // passes through unchanged.
                    false
                }
            }
            .then(
                if (requireClickToEdit) {
                    // The Unit key means the gesture block is not restarted on recomposition; it
                    // only touches remembered state, which stays the same object.
                    Modifier.pointerInput(Unit) {
                        detectTapGestures(
                            onTap = {
                                editing = true
                                focusRequester.requestFocus()
                            }
                        )
                    }
                } else {
                    // Outside click-to-edit mode, taps are left to the text field's own handling.
                    Modifier
                }
            )
            .onFocusChanged {
                focused = it.isFocused
                // Leaving the field ends editing, so returning to it needs another confirming
                // press or tap before typing works.
                if (requireClickToEdit && !it.isFocused) {
                    editing = false
                    keyboardController?.hide()
                }
            }
            .clip(BelvaLinShapes.compact)
            .background(
                brush = if (focused) {
                    // The background comes after clip in the chain, so the gradient is cut to the
                    // compact shape; focus picks the brighter pair.
                    Brush.linearGradient(
                        listOf(glassFocusedStart, glassFocusedEnd)
                    )
                } else {
                    Brush.linearGradient(
                        listOf(glassSurfaceStartSoft, glassSurfaceEndSoft)
                    )
                }
            )
            .border(
                width = 1.dp,
                color = if (focused) focusBorder else glassBorder,
                shape = BelvaLinShapes.compact
            )
            .padding(horizontal = 8.dp)
    )
}
