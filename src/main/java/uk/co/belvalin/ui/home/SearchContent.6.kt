package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
private fun BelvaLinSearchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onSearch: () -> Unit
) {
    // Local focus state drives the label colour, the gradient and the border, and is updated only
    // by onFocusChanged.
    var isFocused by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = "SEARCH MEDIA",
            color = if (isFocused) focusText else secondaryTextAlt,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.55.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The caller's modifier goes on the text field, not the Column, so focus requests and
        // outer sizing reach the input itself. Clip comes before the background so the gradient
        // follows the compact shape. Padding comes last so the text sits 10dp inside the border.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .height(40.dp)
                .belvaLinRememberFocus("global-search-field", focusRequester)
                .onFocusChanged { isFocused = it.isFocused }
                .clip(BelvaLinShapes.compact)
                .background(
                    Brush.linearGradient(
                        if (isFocused) listOf(glassFocusedStart, glassFocusedEnd)
                        else listOf(glassSurfaceStartSoft, glassSurfaceEndSoft)
                    )
                )
                .border(1.dp, if (isFocused) focusBorder else glassBorderStrong, BelvaLinShapes.compact)
                .padding(horizontal = 10.dp),
            textStyle = TextStyle(color = primaryText, fontSize = 10.sp, fontWeight = FontWeight.Medium),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    // Only search once at least two non-blank characters are entered
                    if (value.trim().length >= 2) onSearch()
                }
            ),
            singleLine = true,
            cursorBrush = SolidColor(accentBright),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                    // The hint shows only for an empty value; a value of spaces hides it even
                    // though it cannot trigger a search.
                    if (value.isEmpty()) {
                        Text(
                            text = "Search movies, series, channels and Media Server",
                            color = tertiaryText,
                            fontSize = 9.5.sp
                        )
                    }
                    // Drawing the field after the hint keeps the cursor on top of the hint text.
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun SearchActionButton(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The unnamed true fills BelvaLinActionButton's fourth parameter by position, so reordering
    // that signature changes what it sets.
    BelvaLinActionButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        true,
        enabled = enabled
    )
}
