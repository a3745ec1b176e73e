package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlin.collections.emptySet
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

internal const val TvGuideWindowSeconds = 3 * 60 * 60L

internal fun tvGuideChannelRowSemantics(
    selected: Boolean,
    receiver: SemanticsPropertyReceiver,
) {
    receiver.selected = selected
}

// Lays out the programme blocks of one channel across a three-hour window,
// padding the gaps before, between and after them with spacers.
@Composable
private fun TvGuideProgrammeTimeline(
    programmes: List<XtreamEpgProgramme>,
    selectedRow: Boolean,
    nowEpochSeconds: Long,
    cursorEpochSeconds: Long,
    windowStartEpochSeconds: Long,
    onProgrammeTouch: (XtreamEpgProgramme) -> Unit,
    reminderStarts: Set<Long> = emptySet(),
) {
    val windowEndEpochSeconds = windowStartEpochSeconds + TvGuideWindowSeconds
    // Keeps only programmes that overlap the window; one ending exactly at the window start or
    // starting exactly at its end is dropped.
    val visibleProgrammes =
        programmes.filter { programme ->
            programme.endEpochSeconds > windowStartEpochSeconds &&
                programme.startEpochSeconds < windowEndEpochSeconds
        }
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Marks how far along the window the row has been laid out so far. Gaps are measured in
        // list order, so programmes need ascending start times for blocks to line up with the
        // clock.
        var renderedCursorEpochSeconds = windowStartEpochSeconds
        visibleProgrammes.forEach { programme ->
            val start = maxOf(programme.startEpochSeconds, windowStartEpochSeconds)
            val end = minOf(programme.endEpochSeconds, windowEndEpochSeconds)
            // A spacer is emitted only for a real gap after the furthest end laid out so far.
            if (start > renderedCursorEpochSeconds) {
                Spacer(
                    modifier = Modifier.width(
                        timelineWidthForSeconds(start - renderedCursorEpochSeconds),
                    ),
                )
            }
            // Skips blocks clipped to zero width. The cursor below still advances past them.
            if (end > start) {
                // Uses the unclipped bounds and a half-open range, so a programme ending exactly
                // at now is not marked as now.
                val isNow = nowEpochSeconds in programme.startEpochSeconds until programme.endEpochSeconds
                // The cursor highlight only appears on the selected channel row.
                val isCursor = selectedRow &&
                    cursorEpochSeconds in programme.startEpochSeconds until programme.endEpochSeconds
                Box(
                    modifier =
                        Modifier
                            .width(timelineWidthForSeconds(end - start))
                            .fillMaxHeight()
                            .padding(end = 2.dp)
                            .clip(BelvaLinShapes.compact)
                            .background(
                                brush =
                                    when {
                                        // The cursor style wins over the now style when both
                                        // apply.
                                        isCursor ->
                                            Brush.linearGradient(
                                                listOf(
                                                    BelvaLinThemedColor(0xB05C8EAE),
                                                    BelvaLinThemedColor(0x823B6078),
                                                ),
                                            )
                                        isNow ->
                                            Brush.linearGradient(
                                                listOf(
                                                    BelvaLinThemedColor(0x674C7794),
                                                    BelvaLinThemedColor(0x42375063),
                                                ),
                                            )
                                        else -> SolidColor(BelvaLinThemedColor(0x492D4A5E))
                                    },
                            ).border(
                                width = if (isCursor) 1.dp else 0.5.dp,
                                color =
                                    if (isCursor) {
                                        BelvaLinThemedColor(0xFFE0F2FC)
                                    } else {
                                        BelvaLinThemedColor(0x357A98AD)
                                    },
                                shape = BelvaLinShapes.compact,
                            ).pointerInput(
                                programme.startEpochSeconds,
                                programme.endEpochSeconds,
                            ) {
                                detectTapGestures(onTap = { onProgrammeTouch(programme) })
                            }.padding(horizontal = 6.dp, vertical = 4.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // A reminder matches on the exact start second of the programme.
                    Text(
                        text = if (programme.startEpochSeconds in reminderStarts) "◷ ${programme.title}" else programme.title,
                        color = if (isCursor) Color.White else BelvaLinThemedColor(0xFFD5E1E9),
                        fontSize = 8.6.sp,
                        fontWeight =
                            if (isCursor || isNow) {
                                FontWeight.SemiBold
                            } else {
                                FontWeight.Medium
                            },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
            // maxOf stops the cursor moving back when a programme ends before an earlier one did.
            renderedCursorEpochSeconds = maxOf(renderedCursorEpochSeconds, end)
        }
        // Pads the rest of the window so the row always spans the full three hours (10,800
        // seconds).
        if (renderedCursorEpochSeconds < windowEndEpochSeconds) {
            Spacer(
                modifier = Modifier.width(
                    timelineWidthForSeconds(windowEndEpochSeconds - renderedCursorEpochSeconds),
                ),
            )
        }
    }
}
