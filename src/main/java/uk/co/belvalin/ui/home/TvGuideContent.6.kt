package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val GuideChannelWidth = 154.dp
private val GuideTimelineViewportWidth = 604.dp

/**
 * Header row with a channel label and a three-hour timeline. All times are epoch seconds.
 */
@Composable
private fun TvGuideTimelineHeader(
    windowStartEpochSeconds: Long,
    nowEpochSeconds: Long,
    cursorEpochSeconds: Long,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(28.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier
                .width(GuideChannelWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0x2A2E4B60L)),
            contentAlignment = Alignment.CenterStart,
        ) {
            Text(
                text = "CHANNEL",
                modifier = Modifier.padding(start = 8.dp),
                color = BelvaLinThemedColor(0xFF93A9B9L),
                fontSize = 8.2.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The 154 dp channel column plus this 4 dp gap puts the timeline's left edge 158 dp from
        // the row start.
        Spacer(modifier = Modifier.width(4.dp))
        Box(
            modifier = Modifier
                .width(GuideTimelineViewportWidth)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0x272E4B60L)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                // Fixed to the viewport width so the TopEnd label and both lines are positioned
                // against the full timeline.
                Box(
                    modifier = Modifier
                        .width(GuideTimelineViewportWidth)
                        .fillMaxHeight(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Six half-hour slots cover the three-hour window.
                        repeat(6) { index ->
                            val timelineMarkerEpochSeconds = windowStartEpochSeconds + index * 1800L
                            // Each slot starts at window start + index × 1800 s; index 3 gives
                            // start + 5400 s, 90 minutes in.
                            Box(
                                modifier = Modifier
                                    .width(timelineWidthForMinutes(30L))
                                    .fillMaxHeight()
                                    .border(0.5.dp, BelvaLinThemedColor(0x257A98ADL), RoundedCornerShape(0.dp))
                                    .padding(start = 5.dp, top = 7.dp),
                                contentAlignment = Alignment.TopStart,
                            ) {
                                Text(
                                    text = formatGuideTime(timelineMarkerEpochSeconds),
                                    color = BelvaLinThemedColor(0xFF9DB0BEL),
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                    }
                    // Slots label only their start times, so the window's closing time (start +
                    // 10800 s = 3 h = 6 × 1800 s) is drawn separately at the right edge.
                    Text(
                        text = formatGuideTime(windowStartEpochSeconds + 10800L),
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 7.dp, end = 3.dp),
                        color = BelvaLinThemedColor(0xFF9DB0BEL),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // Drawn after the slot row so the now line paints over the slot borders and
                    // labels. Later Box children draw on top.
                    TvGuideNowLine(
                        nowEpochSeconds = nowEpochSeconds,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                        highlighted = true,
                    )
                    // Placed last so the cursor line stays visible where it crosses the now line.
                    TvGuideCursorLine(
                        cursorEpochSeconds = cursorEpochSeconds,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                    )
                }
            }
        }
    }
}
