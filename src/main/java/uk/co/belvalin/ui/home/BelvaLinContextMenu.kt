/*
 * Shows a modal dialog with a small caption, a title, optional detail text and a scrollable list
 * of actions, with a Close button beneath. Focus is kept inside a focus region while the dialog is
 * open. One FocusRequester is attached to exactly one button and requested once after composition,
 * so the D-pad starts on a usable entry. Choosing an action dismisses the menu first and then runs
 * the action, while Close and dismiss requests only call onDismiss.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

/**
 * Action ids must be unique, because each id is both a LazyColumn key and a test tag, and the lazy
 * list rejects duplicate keys. A null detail leaves out the detail text and its spacer.
 */
@Composable
fun BelvaLinContextMenu(
    title: String,
    actions: List<BelvaLinContextAction>,
    onDismiss: () -> Unit,
    description: String = "Actions",
    detail: String? = null,
) {
    // Turning off the platform default width lets the dialog window span the screen, so the dimmed
    // Box below can cover it and centre the card.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        BelvaLinFocusRegion(
            key = "context-menu",
            active = true,
        ) {
            // remember keeps the same requester across recompositions, which lets the single
            // effect below still target the button that holds it.
            val initialFocusRequester = remember { FocusRequester() }
            // Keying on Unit runs this once, when the dialog enters composition, so recompositions
            // do not pull focus back to the first action.
            LaunchedEffect(Unit) {
                requestBelvaLinFocusAfterComposition(initialFocusRequester)
            }
            // Initial focus goes to the first enabled action, or to Close when none is enabled
            val firstEnabledActionId = actions.firstOrNull { it.enabled }?.id
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(appBackground.copy(alpha = 0.64f))
                    .padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The card grows to at most 440dp wide and 480dp tall. The padding comes after the
                // glass surface, so the surface is drawn behind the 22dp inset as well.
                Column(
                    modifier = Modifier
                        .widthIn(max = 440.dp)
                        .heightIn(max = 480.dp)
                        .fillMaxWidth()
                        .belvaLinGlassSurface()
                        .padding(22.dp)
                        .testTag("context-menu"),
                    verticalArrangement = Arrangement.Top,
                ) {
                    Text(
                        text = description,
                        color = secondaryText,
                        fontSize = 11.sp,
                    )
                    Spacer(Modifier.height(7.dp))
                    Text(
                        text = title,
                        color = primaryText,
                        fontSize = 23.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The detail line explains the title, e.g. why an entry cannot be opened.
                    if (detail != null) {
                        Spacer(Modifier.height(7.dp))
                        Text(
                            text = detail,
                            color = secondaryTextBright,
                            fontSize = 11.sp,
                            lineHeight = 16.sp,
                        )
                    }
                    Spacer(Modifier.height(18.dp))
                    // A weight with fill = false lets the list shrink to its content but caps it
                    // at the height left inside the 480dp card. Close therefore stays visible, and
                    // long lists scroll instead of pushing it out.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // For actions [A disabled, B enabled, C enabled], only B gets the
                        // requester. If every action is disabled, none in the list gets it and
                        // Close receives it instead.
                        items(actions, key = { it.id }) { action ->
                            BelvaLinActionButton(
                                text = action.label,
                                enabled = action.enabled,
                                destructive = action.destructive,
                                focusRequester = if (action.id == firstEnabledActionId) initialFocusRequester else null,
                                height = 38.dp,
                                testTag = action.id,
                                onClick = {
                                    onDismiss()
                                    action.onClick()
                                },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Close sits outside the lazy list, so it never scrolls out of view.
                    BelvaLinActionButton(
                        text = "Close",
                        testTag = "close",
                        focusRequester = if (firstEnabledActionId == null) initialFocusRequester else null,
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}
