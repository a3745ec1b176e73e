package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.XtreamCategory

@Composable
private fun TvGuideNowLine(nowEpochSeconds: Long, windowStartEpochSeconds: Long, showLabel: Boolean) {
    // The guide window spans 18 hours.
    val windowEndEpochSeconds = windowStartEpochSeconds + 64800L
    // The window is half-open, so a time exactly at windowEnd draws nothing, and neither does a
    // time before windowStart.
    if (nowEpochSeconds < windowStartEpochSeconds || nowEpochSeconds >= windowEndEpochSeconds) {
        return
    }
    // The offset is measured from windowStart, e.g. a now two hours in gives 7200 seconds.
    val currentOffsetSeconds = nowEpochSeconds - windowStartEpochSeconds
    val lineOffset = timelineWidthForSeconds(currentOffsetSeconds)
    Box(
        modifier = Modifier
            .offset(x = lineOffset)
            .width(1.dp)
            .fillMaxHeight()
            .background(BelvaLinThemedColor(0xFFE5A0A8))
    )
    if (showLabel) {
        Text(
            text = "NOW",
            color = BelvaLinThemedColor(0xFFF0B3BA),
            fontSize = 5.8.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.offset(
                x = (lineOffset - 8.dp).coerceAtLeast(0.dp),
                y = 0.dp
            )
        )
    }
}

@Composable
private fun TvGuideCursorLine(cursorEpochSeconds: Long, windowStartEpochSeconds: Long) {
    // The guide window spans 18 hours.
    val windowEndEpochSeconds = windowStartEpochSeconds + 64800L
    // Same half-open 18-hour bounds as the now line; outside them no cursor is drawn.
    if (cursorEpochSeconds < windowStartEpochSeconds || cursorEpochSeconds >= windowEndEpochSeconds) {
        return
    }
    val cursorOffset = timelineWidthForSeconds(cursorEpochSeconds - windowStartEpochSeconds)
    Box(
        modifier = Modifier
            .offset(x = cursorOffset)
            .width(1.dp)
            .fillMaxHeight()
            .background(BelvaLinThemedColor(0xFFCDEBFD))
    )
}

@Composable
internal fun TvGuideCategoryItem(
    category: XtreamCategory,
    selected: Boolean,
    paneActive: Boolean,
    onClick: () -> Unit,
    onDoubleAction: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(31.dp)
            .clip(BelvaLinShapes.compact)
            .background(
                when {
                    selected -> BelvaLinThemedColor(0x543D637EL)
                    else -> Color.Transparent
                }
            )
            .border(
                width = when {
                    // The border marks the selection only while its pane is active; an inactive
                    // pane keeps just the tinted background.
                    selected && paneActive -> 1.dp
                    else -> 0.dp
                },
                color = when {
                    selected && paneActive -> BelvaLinThemedColor(0xFFCAE7F8)
                    else -> Color.Transparent
                },
                shape = BelvaLinShapes.compact
            )
            .pointerInput(category.id) {
                // With onDoubleTap set, onTap waits out the double-tap timeout, and a double tap
                // calls only onDoubleAction, never onClick.
                detectTapGestures(
                    onTap = { onClick() },
                    onDoubleTap = { onDoubleAction() }
                )
            }
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // One ellipsized line keeps long names within the fixed 31dp row.
        Text(
            text = category.name,
            color = if (selected) BelvaLinThemedColor(0xFFE9F2F7) else BelvaLinThemedColor(0xFF9DB0BE),
            fontSize = 9.3.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
