package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

// 18 hours.
private const val GuideVisibleSeconds = 18 * 3_600L

/**
 * Six viewports span the 18 visible hours, so one viewport width shows 3 hours.
 */
private val GuideTimelineContentWidth = GuideTimelineViewportWidth * 6

@Composable
private fun TvGuideLoading(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        BelvaLinLoadingState(text)
    }
}

@Composable
private fun TvGuideMessage(message: String) {
    val title = when {
        message.startsWith("Connect", ignoreCase = true) -> "IPTV account required"
        message.startsWith("No channels", ignoreCase = true) -> "No channels available"
        else -> "TV Guide unavailable"
    }
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
        modifier = Modifier.padding(top = 10.dp),
    )
}

/**
 * The end is excluded, so a programme ending exactly at nowSeconds yields to the next one. On
 * overlaps the first in list order wins.
 */
private fun List<XtreamEpgProgramme>.programmeAt(nowSeconds: Long): XtreamEpgProgramme? =
    firstOrNull { programme ->
        nowSeconds in programme.startEpochSeconds..<programme.endEpochSeconds
    }

private fun timelineWidthForSeconds(seconds: Long): Dp =
    GuideTimelineContentWidth * (seconds.toFloat() / GuideVisibleSeconds)

/**
 * 6 * 180 is 1,080 minutes, the same 18 hours, so both helpers share one scale: 60 minutes gives
 * 1/18 of the content width.
 */
private fun timelineWidthForMinutes(minutes: Long): Dp =
    GuideTimelineContentWidth * (minutes.toFloat() / (6 * 180L))

/**
 * Floors to the half-hour boundary counted from the epoch, so 1,000 seconds past a boundary
 * becomes that boundary.
 */
private fun roundToHalfHour(epochSeconds: Long): Long =
    epochSeconds - (epochSeconds % 1_800L)

private fun formatGuideTime(epochSeconds: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault())
        .format(Date(epochSeconds * 1_000L))

private fun formatGuideHeaderDate(epochSeconds: Long): String =
    SimpleDateFormat("EEE d MMM  •  HH:mm", Locale.getDefault())
        .format(Date(epochSeconds * 1_000L))

private fun formatProgrammeRange(programme: XtreamEpgProgramme): String =
    "${formatGuideTime(programme.startEpochSeconds)}–${formatGuideTime(programme.endEpochSeconds)}"
