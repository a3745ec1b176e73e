package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * Channel column, the 4dp spacer and the timeline viewport are fixed widths, so every row is 762dp
 * wide and timelines in different rows stay lined up on the same time axis.
 */
private val GuideChannelWidth: Dp = 154.dp

private val GuideTimelineViewportWidth: Dp = 604.dp

/**
 * One channel row of the TV guide: number, logo and name on the left, programme timeline on the right.
 */
@Composable
private fun TvGuideChannelRow(
    number: Int,
    stream: XtreamStream,
    programmes: List<XtreamEpgProgramme>,
    selected: Boolean,
    guidePaneActive: Boolean,
    nowEpochSeconds: Long,
    cursorEpochSeconds: Long,
    windowStartEpochSeconds: Long,
    onProgrammeTouch: (XtreamEpgProgramme) -> Unit,
    onChannelTouch: () -> Unit,
    reminderStarts: Set<Long> = emptySet(),
) {
    // The per-stream test tag and the selected semantics let tests and accessibility services find
    // the current channel.
    Row(
        Modifier
            .fillMaxWidth()
            .height(42.dp)
            .testTag("guide-channel:${stream.id}")
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            Modifier
                .width(GuideChannelWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(
                    if (selected && guidePaneActive) {
                        Brush.linearGradient(
                            listOf(BelvaLinThemedColor(0x7A527C99), BelvaLinThemedColor(0x5335536A)),
                        )
                    } else {
                        SolidColor(BelvaLinThemedColor(0x2A2E4B60))
                    },
                )
                .border(
                    width = if (selected && guidePaneActive) 1.dp else 0.dp,
                    color = if (selected && guidePaneActive) BelvaLinThemedColor(0xFFCBE7F8) else Color.Transparent,
                    shape = BelvaLinShapes.compact,
                )
                .pointerInput(stream.id) { detectTapGestures(onTap = { onChannelTouch() }) }
                .padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pads to at least two digits: 7 shows as "07", and 123 stays "123".
            Text(number.toString().padStart(2, '0'), Modifier.width(20.dp), BelvaLinThemedColor(0xFF8398A8), fontSize = 8.sp)
            Box(
                Modifier
                    .size(25.dp)
                    .clip(BelvaLinShapes.compact)
                    .background(BelvaLinThemedColor(0x61324C60))
                    .border(1.dp, BelvaLinThemedColor(0x376F8EA4), BelvaLinShapes.compact),
                contentAlignment = Alignment.Center,
            ) {
                // A null or blank icon URL falls back to the first letter of the name. An empty
                // name leaves the badge blank.
                if (!stream.iconUrl.isNullOrBlank()) {
                    AsyncImage(
                        model = stream.iconUrl,
                        contentDescription = "${stream.name} logo",
                        modifier = Modifier.fillMaxSize().padding(3.dp),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    Text(
                        stream.name.take(1).uppercase(),
                        color = BelvaLinThemedColor(0xFFB8C8D3),
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.width(6.dp))
            // Takes whatever width is left in the channel column: 154 minus 12 padding, 20 number,
            // 25 logo and 6 spacer leaves 91dp for up to two lines of name.
            Text(
                stream.name,
                Modifier.weight(1f),
                color = if (selected && guidePaneActive) Color.White else BelvaLinThemedColor(0xFFDCE6EC),
                fontSize = 9.2.sp,
                fontWeight = if (selected && guidePaneActive) FontWeight.SemiBold else FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(4.dp))
        Box(
            Modifier
                .width(GuideTimelineViewportWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0x162A4659)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                Box(Modifier.width(GuideTimelineViewportWidth).fillMaxHeight(), contentAlignment = Alignment.TopStart) {
                    TvGuideProgrammeTimeline(
                        programmes = programmes,
                        selected = selected && guidePaneActive,
                        nowEpochSeconds = nowEpochSeconds,
                        cursorEpochSeconds = cursorEpochSeconds,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                        onProgrammeTouch = onProgrammeTouch,
                        reminderStarts = reminderStarts,
                    )
                    // Children of a Box draw in order, so the now line sits over the programme
                    // blocks and the cursor line sits over both.
                    TvGuideNowLine(nowEpochSeconds, windowStartEpochSeconds, false)
                    // Only the selected row of the active pane draws the cursor line.
                    if (selected && guidePaneActive) TvGuideCursorLine(cursorEpochSeconds, windowStartEpochSeconds)
                }
            }
        }
    }
}
