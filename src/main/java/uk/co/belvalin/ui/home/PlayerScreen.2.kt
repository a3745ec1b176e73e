package uk.co.belvalin.ui.home

import androidx.compose.foundation.Spacer
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.XtreamStream

// ─── Live TV quick-channel overlay ──────────────────────────────────────────

@Composable
private fun LiveTvQuickChannelOverlay(
    channels: List<XtreamStream>,
    selectedIndex: Int,
    currentStreamId: String,
    onTune: (Int) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Clamps the selection into range so an out-of-range index from the caller still highlights a
    // real row. An empty list yields 0, which the empty branches below handle without indexing.
    val safeIndex = selectedIndex.coerceIn(0, (channels.lastIndex).coerceAtLeast(0))
    // Visible window of rows, kept roughly centred on the selection.
    val windowSize = 9
    val half = windowSize / 2
    // Pins the window to the list ends so it stays full where possible. With 20 channels and
    // selection 18, start is min(14, 11) = 11, showing 11..19. With fewer than 9 channels the
    // upper bound drops to 0 and every row shows.
    val startIndex = (safeIndex - half).coerceIn(0, (channels.size - windowSize).coerceAtLeast(0))
    // Caps the exclusive end at the list size so a short list never reads past its last element.
    val endIndex = (startIndex + windowSize).coerceAtMost(channels.size)

    Column(
        modifier = modifier
            .width(330.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(BelvaLinThemedColor(0xF20B1118))
            .border(1.dp, BelvaLinThemedColor(0xFF40566B), RoundedCornerShape(10.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "CHANNELS",
                color = BelvaLinThemedColor(0xFF8DBEF5),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.weight(1f))
            // Shows the 1-based position against the total. "0 / 0" avoids showing "1 / 0" when
            // the list is empty.
            Text(
                text = if (channels.isEmpty()) "0 / 0" else "${safeIndex + 1} / ${channels.size}",
                color = BelvaLinThemedColor(0xFF8190A2),
                fontSize = 9.sp,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))

        if (channels.isEmpty()) {
            Text(
                text = "No channels available",
                color = BelvaLinThemedColor(0xFFADB8C5),
                fontSize = 10.sp,
            )
        } else {
            for (index in startIndex until endIndex) {
                val stream = channels[index]
                val selected = index == safeIndex
                // The background and border come before clickable and padding, so the highlight
                // and the touch area cover the whole row, padding included.
                val rowModifier = Modifier.fillMaxWidth().background(
                    when {
                        selected -> BelvaLinThemedColor(0xFF294A66)
                        else -> Color.Transparent
                    },
                    BelvaLinShapes.card,
                ).border(
                    width = if (selected) 1.dp else 0.dp,
                    color = if (selected) BelvaLinThemedColor(0xFF9CC6EC) else Color.Transparent,
                    shape = BelvaLinShapes.card,
                ).clickable { onTune(index) }.padding(horizontal = 9.dp, vertical = 7.dp)

                Row(
                    modifier = rowModifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Shows the 1-based list position, padded to two digits, so the numbers line
                    // up in the fixed 28dp column. Past 99 they grow to three digits.
                    Text(
                        text = (index + 1).toString().padStart(2, '0'),
                        modifier = Modifier.width(28.dp),
                        color = BelvaLinThemedColor(0xFF7F93AA),
                        fontSize = 9.sp,
                    )
                    Text(
                        text = stream.name,
                        modifier = Modifier.weight(1f),
                        color = if (selected) Color.White else BelvaLinThemedColor(0xFFC3CDD8),
                        fontSize = 10.sp,
                        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                    // Marks the stream that is playing now, which may differ from the highlighted
                    // row the user is moving through.
                    if (stream.id == currentStreamId) {
                        Text(
                            text = "NOW",
                            color = BelvaLinThemedColor(0xFF8DBEF5),
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // The hint text doubles as a tap target for closing, for input that has no back key.
        Text(
            text = "↑ ↓  Move     OK  Tune     ←  Close",
            modifier = Modifier.clickable { onClose() },
            color = BelvaLinThemedColor(0xFF7F8D9E),
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
