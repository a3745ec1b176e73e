/*
 * Draws the artwork behind details screens and the Information button with its dialog. The button
 * owns an open flag; when it is set, the button wraps the dialog in a focus region and passes only
 * fields that have a value. The dialog moves focus to its Close button and clears the flag through
 * onClose.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import coil3.compose.AsyncImage

// Details screens: the artwork behind them and the information panel opened from their actions.

@Composable
internal fun BelvaLinDetailsBackdrop(
    imageUrl: String?,
    fallbackImageUrl: String?,
    contentDescription: String,
) {
    // A blank main image falls back to the fallback; when both are null or blank, nothing is
    // drawn.
    val url = imageUrl?.takeIf { it.isNotBlank() } ?: fallbackImageUrl?.takeIf { it.isNotBlank() } ?: return
    Box(Modifier.fillMaxSize()) {
        // Crop fills the whole screen, trimming the edges when the aspect ratios differ.
        AsyncImage(
            model = url,
            contentDescription = contentDescription,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // Darkens the artwork towards the bottom, where the seasons and episodes sit.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(appBackground.copy(alpha = 0.45f), appBackground.copy(alpha = 0.94f)),
                    ),
                ),
        )
    }
}

/**
 * Opens a panel with the labelled fields that have a value; fields with no value are left out.
 */
@Composable
internal fun BelvaLinDetailInformationButton(
    key: String,
    title: String,
    fields: List<Pair<String, String?>>,
) {
    // Keyed by key, so moving to another item closes the panel.
    var open by remember(key) { mutableStateOf(false) }
    BelvaLinActionButton(
        text = "Information",
        onClick = { open = true },
        height = 30.dp,
        horizontalPadding = 8.dp,
        focusKey = "$key:information",
    )
    // Example: fields Year "2020", Studio " " and Rating null leave only Year in the panel.
    if (open) {
        // The region id includes the key, so each item's panel has its own focus region.
        BelvaLinFocusRegion("detail-information:$key", active = true) {
            BelvaLinDetailInformationDialog(title, fields.filter { !it.second.isNullOrBlank() }) { open = false }
        }
    }
}

@Composable
private fun BelvaLinDetailInformationDialog(
    title: String,
    fields: List<Pair<String, String?>>,
    onClose: () -> Unit,
) {
    val closeFocus = remember { FocusRequester() }
    // Runs once when the dialog first composes, putting remote focus on Close instead of wherever
    // it was.
    LaunchedEffect(Unit) { requestBelvaLinDetailCloseFocus(closeFocus) }
    // A back press or a tap outside also closes the panel through onClose; turning off the
    // platform width lets the scrim box below cover the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(appBackground.copy(alpha = 0.66f))
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 560.dp)
                    .heightIn(max = 480.dp)
                    .clip(BelvaLinShapes.panel)
                    .background(cardBackground)
                    .border(1.dp, glassBorderStrong, BelvaLinShapes.panel)
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(title, color = primaryText, fontSize = 22.sp)
                Spacer(Modifier.height(12.dp))
                // weight with fill false lets the list take no more than the space left in the 480
                // dp column and shrink to fit short lists, keeping Close on screen when the list
                // is long.
                LazyColumn(
                    modifier = Modifier.weight(1f, fill = false).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    items(fields) { (label, value) ->
                        Column {
                            // Labels are shown in capitals, so "Director" reads DIRECTOR.
                            Text(label.uppercase(), color = secondaryText, fontSize = 9.sp)
                            Spacer(Modifier.height(2.dp))
                            Text(value.orEmpty(), color = primaryText, fontSize = 12.sp, lineHeight = 17.sp)
                        }
                    }
                }
                Spacer(Modifier.height(16.dp))
                BelvaLinActionButton(
                    text = "Close",
                    onClick = onClose,
                    focusRequester = closeFocus,
                )
            }
        }
    }
}
