package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream

// Draws the player information overlay: the channel header, the programme details,
// the timeshift controls and the key hints.
@Composable
private fun PlayerInformationOverlay(
    stream: XtreamStream,
    currentProgramme: XtreamEpgProgramme?,
    nextProgramme: XtreamEpgProgramme?,
    epgLoading: Boolean,
    nowEpochSeconds: Long,
    channelNumber: Int?,
    channelCount: Int,
    timeshiftStatus: LiveTvTimeshiftStatus,
    timeshiftControlsActive: Boolean,
    timeshiftControlIndex: Int,
    onTimeshiftRewind: () -> Unit,
    onTimeshiftPlayPause: () -> Unit,
    onTimeshiftFastForward: () -> Unit,
    onGoLive: () -> Unit,
    onOpenChannels: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fraction of the current programme already elapsed, in 0..1. Duration is floored at 1 so a
    // programme with end at or before start cannot divide by zero. Example: start 1000, end 4600,
    // now 2800 gives 1800 / 3600 = 0.5; a now before start clamps to 0 and one past end clamps to
    // 1.
    val progress = currentProgramme?.let { programme ->
        val duration = (programme.endEpochSeconds - programme.startEpochSeconds).coerceAtLeast(1L)
        ((nowEpochSeconds - programme.startEpochSeconds).coerceIn(0, duration).toFloat() / duration).coerceIn(0f, 1f)
    } ?: 0f
    // Minutes left, rounded up so any partial minute counts as a whole one. Example: 61 seconds
    // left gives (61 + 59) / 60 = 2; past the end it floors at 0 rather than going negative. Null
    // when there is no current programme, which hides the label.
    val remainingMinutes = currentProgramme?.let {
        ((it.endEpochSeconds - nowEpochSeconds).coerceAtLeast(0L) + 59L) / 60L
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(252.dp)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        BelvaLinThemedColor(0xB8000000),
                        BelvaLinThemedColor(0xF5000000)
                    )
                )
            )
            .padding(start = 34.dp, top = 54.dp, end = 34.dp, bottom = 24.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Selecting the channel header, like the key hints line, opens the channel list.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenChannels() },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(46.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(BelvaLinThemedColor(0xFF121821))
                        .border(1.dp, BelvaLinThemedColor(0xFF273140), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // A blank icon URL is treated as absent so the initial-letter fallback is
                    // shown instead of an empty image.
                    val icon = stream.iconUrl?.takeIf { it.isNotBlank() }
                    if (icon != null) {
                        AsyncImage(
                            model = icon,
                            contentDescription = "${stream.name} logo",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(5.dp),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // take(1) on an empty name yields an empty string, so the tile is simply
                        // blank rather than failing.
                        Text(
                            stream.name.take(1).uppercase(),
                            color = BelvaLinThemedColor(0xFF8F9AAB),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(Modifier.width(13.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        stream.name,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The "n / total" position is shown only when the channel has a number and the
                    // list is not empty.
                    if (channelNumber != null && channelCount > 0) {
                        Spacer(Modifier.height(2.dp))
                        Text(
                            text = "$channelNumber / $channelCount",
                            color = BelvaLinThemedColor(0xFF8995A6),
                            fontSize = 10.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // Loading wins over any programme data passed in, so stale details are not shown while
            // the guide is being fetched.
            if (epgLoading) {
                Text(
                    "Loading programme information…",
                    color = BelvaLinThemedColor(0xFF8D98A7),
                    fontSize = 10.sp
                )
            } else if (currentProgramme != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "${formatPlayerTime(currentProgramme.startEpochSeconds)} – ${formatPlayerTime(currentProgramme.endEpochSeconds)}",
                        color = BelvaLinThemedColor(0xFF8EADE0),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        currentProgramme.title,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Because minutes are rounded up, anything from 1 to 60 seconds left reads as
                    // 1 and shows "Ending soon", as does a programme already past its end.
                    remainingMinutes?.let { minutes ->
                        Spacer(Modifier.width(12.dp))
                        Text(
                            text = if (minutes <= 1) "Ending soon" else "$minutes min left",
                            color = BelvaLinThemedColor(0xFF9FB1C3),
                            fontSize = 9.5.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(3.dp)
                        .clip(BelvaLinShapes.compact)
                        .background(BelvaLinThemedColor(0xFF323A45))
                ) {
                    // The inner bar's width follows progress; it is already clamped to 0..1, which
                    // is the range fillMaxWidth takes.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(BelvaLinThemedColor(0xFF669CE7))
                    )
                }
                if (currentProgramme.description.isNotBlank()) {
                    Spacer(Modifier.height(7.dp))
                    Text(
                        currentProgramme.description,
                        color = BelvaLinThemedColor(0xFFB0B8C3),
                        fontSize = 10.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            } else if (nextProgramme != null) {
                Text(
                    text = "Up next  ${formatPlayerTime(nextProgramme.startEpochSeconds)}   ${nextProgramme.title}",
                    color = BelvaLinThemedColor(0xFFB4BEC9),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                Text(
                    "Programme information unavailable",
                    color = BelvaLinThemedColor(0xFF818C9B),
                    fontSize = 10.sp
                )
            }

            Spacer(Modifier.weight(1f))
            // The whole timeshift row, including its trailing spacer, is omitted when the stream
            // cannot be timeshifted.
            if (timeshiftStatus.supported) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = when {
                            // Paused is tested before live edge, so a stream paused at the edge
                            // still reads as paused and shows how far behind live it is.
                            timeshiftStatus.isPaused -> "PAUSED  ·  LIVE -${formatTimeshiftOffset(timeshiftStatus.behindLiveMs)}"
                            timeshiftStatus.isAtLiveEdge -> "LIVE  ·  ${formatTimeshiftOffset(timeshiftStatus.availableDurationMs)} buffer"
                            else -> "LIVE -${formatTimeshiftOffset(timeshiftStatus.behindLiveMs)}  ·  ${formatTimeshiftOffset(timeshiftStatus.availableDurationMs)} available"
                        },
                        color = if (timeshiftStatus.isAtLiveEdge && !timeshiftStatus.isPaused) {
                            BelvaLinThemedColor(0xFF8DBEF5)
                        } else {
                            BelvaLinThemedColor(0xFFD4DEE9)
                        },
                        fontSize = 9.5.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.weight(1f))
                    // Selection indices are fixed by position: 0 rewind, 1 play/pause, 2
                    // fast-forward, 3 go live. Key handling elsewhere that moves
                    // timeshiftControlIndex must use the same order.
                    LiveTvTimeshiftAction(
                        label = "-30s",
                        onClick = onTimeshiftRewind,
                        selected = timeshiftControlsActive && timeshiftControlIndex == 0
                    )
                    Spacer(Modifier.width(6.dp))
                    LiveTvTimeshiftAction(
                        label = if (timeshiftStatus.isPaused) "Play" else "Pause",
                        onClick = onTimeshiftPlayPause,
                        selected = timeshiftControlsActive && timeshiftControlIndex == 1
                    )
                    Spacer(Modifier.width(6.dp))
                    LiveTvTimeshiftAction(
                        label = "+30s",
                        onClick = onTimeshiftFastForward,
                        selected = timeshiftControlsActive && timeshiftControlIndex == 2
                    )
                    // Go Live is only offered when behind the live edge, so index 3 has no visible
                    // control while at the edge.
                    if (!timeshiftStatus.isAtLiveEdge) {
                        Spacer(Modifier.width(6.dp))
                        LiveTvTimeshiftAction(
                            label = "Go Live",
                            onClick = onGoLive,
                            accent = true,
                            selected = timeshiftControlsActive && timeshiftControlIndex == 3
                        )
                    }
                }
                Spacer(Modifier.height(7.dp))
            }

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                // The footer shows the next programme only alongside a current one; otherwise a
                // weighted spacer keeps the key hints pushed to the right.
                if (currentProgramme != null && nextProgramme != null) {
                    Text(
                        text = "Next  ${formatPlayerTime(nextProgramme.startEpochSeconds)}   ${nextProgramme.title}",
                        modifier = Modifier.weight(1f),
                        color = BelvaLinThemedColor(0xFF8894A4),
                        fontSize = 9.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                } else {
                    Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.width(20.dp))
                // Hints reflect the key mapping for each state, checked in order: controls open,
                // behind live or paused (left and right seek), timeshift at live edge, and no
                // timeshift (left returns to the last channel). Keep these in step with the
                // player's key handling.
                Text(
                    text = when {
                        timeshiftStatus.supported && timeshiftControlsActive -> "←→  Select     OK  Activate     Back  Close controls"
                        timeshiftStatus.supported && (timeshiftStatus.isPaused || !timeshiftStatus.isAtLiveEdge) -> "OK  Controls     ←  -30s     →  +30s     Hold OK  Options     Back  Browse"
                        timeshiftStatus.supported -> "OK  Timeshift controls     Hold OK  Options     ↑↓  Channel     →  Channels"
                        else -> "←  Last Channel     ↑↓  Channel     →  Channels     Hold OK  Options"
                    },
                    color = BelvaLinThemedColor(0xFF707C8D),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable { onOpenChannels() }
                )
            }
        }
    }
}
