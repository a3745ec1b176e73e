/*
 * Draws a labelled, single-line text input for a TV login form. The caller holds the text: `value`
 * comes in and each edit goes back out through `onValueChange`. A local `focused` flag, set from
 * focus events, switches the label colour, background gradient and border between two looks. The
 * keyboard type and IME action are picked from `password`, `label` and `finalField`. The IME
 * action decides whether Done or Next handling runs when the user confirms.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

@Composable
fun TvLoginTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    password: Boolean = false,
    finalField: Boolean = false,
    enabled: Boolean = true,
    onDone: (() -> Unit)? = null,
) {
    // Only the `onFocusChanged` modifier below sets this. It starts false, so the field draws in
    // its unfocused look until the first focus event arrives.
    var focused by remember { mutableStateOf(false) }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val keyboardOptions = KeyboardOptions(
        // Server address fields get a URL keyboard.
        keyboardType = when {
            // Password is checked first, so a password field whose label mentions "server" still
            // gets the password keyboard. For example, "Server URL" gives Uri, "Server password"
            // with `password` true gives Password, and "Username" gives Text.
            password -> KeyboardType.Password
            label.contains("server", ignoreCase = true) -> KeyboardType.Uri
            else -> KeyboardType.Text
        },
        imeAction = if (finalField) ImeAction.Done else ImeAction.Next,
    )
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The label is shown upper-cased, and its colour follows `focused`.
        Text(
            text = label.uppercase(),
            color = if (focused) {
                BelvaLinThemedColor(0xFFDDE8F1)
            } else {
                BelvaLinThemedColor(0xFF8DA3B5)
            },
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.55.sp,
        )
        Spacer(Modifier.height(4.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            keyboardActions = remember(focusManager, keyboard, onDone) {
                // The actions are remembered against `focusManager`, `keyboard` and `onDone`, so
                // they are rebuilt whenever any of these changes. A caller that passes a fresh
                // `onDone` lambda on every recomposition rebuilds them every time.
                KeyboardActions(
                    onNext = { focusManager.moveFocus(FocusDirection.Down) },
                    onDone = {
                        keyboard?.hide()
                        if (onDone != null) {
                            // Focus is cleared before the callback runs, so `onDone` starts with
                            // no field focused. `keyboard?.hide()` above does nothing when no
                            // keyboard controller is present.
                            focusManager.clearFocus()
                            onDone()
                        } else {
                            // With no `onDone`, Done acts like Next and moves focus to the field
                            // below.
                            focusManager.moveFocus(FocusDirection.Down)
                        }
                    },
                )
            },
            textStyle = TextStyle(
                color = BelvaLinThemedColor(0xFFF1F5F8),
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 11.sp,
            ),
            cursorBrush = SolidColor(BelvaLinThemedColor(0xFF9ED4FA)),
            visualTransformation = if (password) {
                // The masking only changes what is drawn. `value` and the text passed to
                // `onValueChange` stay unmasked.
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            decorationBox = { innerTextField ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 11.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The placeholder sits in the same Box as the editable text and shows only
                    // while `value` is empty. A label of "Username" gives "Enter username", and
                    // password fields always read "Enter password" whatever their label.
                    if (value.isEmpty()) {
                        Text(
                            text = if (password) "Enter password" else "Enter ${label.lowercase()}",
                            color = BelvaLinThemedColor(0xFF8297AA),
                            fontSize = 9.5.sp,
                        )
                    }
                    // The decoration box must call `innerTextField` for the editable text and
                    // cursor to appear at all.
                    innerTextField()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .belvaLinRememberFocus(key = "field:$label", enabled = enabled)
                .onFocusChanged { focused = it.isFocused }
                .clip(BelvaLinShapes.compact)
                .background(
                    if (focused) {
                        // `clip` comes before `background` in the chain, so the gradient is cut to
                        // the compact shape rather than filling the full 40dp rectangle.
                        Brush.linearGradient(
                            listOf(
                                BelvaLinThemedColor(0x5C35536A),
                                BelvaLinThemedColor(0x4A2A4659),
                            ),
                        )
                    } else {
                        Brush.linearGradient(
                            listOf(
                                BelvaLinThemedColor(0x4035536A),
                                BelvaLinThemedColor(0x322A4659),
                            ),
                        )
                    },
                )
                .border(
                    1.dp,
                    if (focused) {
                        // The border stays 1.dp wide in both states, so gaining focus changes only
                        // its colour and never the field's size or layout.
                        BelvaLinThemedColor(0xBFD8F0FF)
                    } else {
                        BelvaLinThemedColor(0x4F7394AD)
                    },
                    BelvaLinShapes.compact,
                ),
        )
    }
}
