package uk.co.belvalin.ui.home

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.datasource.HttpDataSource
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

@Composable
private fun LiveTvTimeshiftAction(
    text: String,
    onClick: () -> Unit,
    primary: Boolean = false,
    selected: Boolean = false,
) {
    Box(
        modifier = Modifier
            .clip(BelvaLinShapes.card)
            .background(
                when {
                    // Selected takes precedence over primary for both the fill and the border.
                    selected -> BelvaLinThemedColor(0xFF426C8C)
                    primary -> BelvaLinThemedColor(0xFF365A78)
                    else -> BelvaLinThemedColor(0xB826303A)
                },
            )
            .border(
                width = if (selected) 2.dp else 1.dp,
                color = when {
                    selected -> BelvaLinThemedColor(0xFFB9E0FF)
                    primary -> BelvaLinThemedColor(0xFF8DBEF5)
                    else -> BelvaLinThemedColor(0xFF4B5A69)
                },
                shape = BelvaLinShapes.card,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center,
    ) {
            Text(
                text = text,
                color = BelvaLinThemedColor(0xFFDCE6F0),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
            )
    }
}

/**
 * Negative durations clamp to zero. The hours field appears only when nonzero: 3_725_000 ms gives
 * "1:02:05", while 65_000 ms gives "01:05". Sub-second remainders are truncated.
 */
private fun formatTimeshiftOffset(durationMs: Long): String {
    val totalSeconds = (durationMs.coerceAtLeast(0L) / 1_000L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
    } else {
        "%02d:%02d".format(Locale.US, minutes, seconds)
    }
}

/**
 * Logs one debug line per audio track across all audio groups, and a single warning when the
 * stream carries none.
 */
private fun logLiveTvAudioTracks(stream: XtreamStream, tracks: Tracks) {
    var trackCount = 0
    tracks.groups.forEachIndexed { groupIndex, group ->
        if (group.type != C.TRACK_TYPE_AUDIO) return@forEachIndexed
        // The group index and track index identify a track only within this Tracks snapshot.
        for (trackIndex in 0 until group.length) {
            trackCount++
            val format = group.getTrackFormat(trackIndex)
            Log.d(
                "BelvaLinLiveAudio",
                buildString {
                    append("channel=\"${stream.name}\" ")
                    append("group=$groupIndex ")
                    append("track=$trackIndex ")
                    append("selected=${group.isTrackSelected(trackIndex)} ")
                    append("supported=${group.isTrackSupported(trackIndex)} ")
                    // Null MIME or codec strings are printed as "unknown". Unset numeric fields
                    // print whatever value the Format holds.
                    append("mime=${format.sampleMimeType ?: "unknown"} ")
                    append("codecs=${format.codecs ?: "unknown"} ")
                    append("channels=${format.channelCount} ")
                    append("sampleRate=${format.sampleRate} ")
                    append("bitrate=${format.bitrate}")
                },
            )
        }
    }
    if (trackCount == 0) {
        Log.w("BelvaLinLiveAudio", "channel=\"${stream.name}\" no audio tracks detected")
    }
}

/**
 * Treats timeouts and any ERROR_CODE_IO_* code as transient, matching on the error code name
 * rather than numeric codes. Uppercasing with Locale.US keeps the match independent of the device
 * locale.
 */
private fun isTransientLiveTvPlaybackError(error: PlaybackException): Boolean {
    val codeName = error.errorCodeName.uppercase(Locale.US)
    return codeName.contains("TIMEOUT") || codeName.startsWith("ERROR_CODE_IO_")
}

// Walks the cause chain looking for an HTTP response code failure.
private fun findHttpResponseError(throwable: Throwable?): HttpDataSource.InvalidResponseCodeException? {
    // Returns the first InvalidResponseCodeException found, outermost first. A null input or a
    // chain without one yields null.
    var current = throwable
    while (current != null) {
        if (current is HttpDataSource.InvalidResponseCodeException) return current
        current = current.cause
    }
    return null
}

/**
 * Expects seconds since the epoch and multiplies by 1000 for Date. The time is formatted in the
 * device's default time zone and locale, with "--:--" returned if formatting throws.
 */
private fun formatPlayerTime(epochSeconds: Long): String =
    try {
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000L))
    } catch (e: Exception) {
        "--:--"
    }

@Composable
internal fun PlayerScreen(
    session: XtreamSession,
    stream: XtreamStream,
    channels: List<XtreamStream>,
    playerController: LiveTvPlayerController,
    onChannelChange: (XtreamStream) -> Unit,
    onBack: () -> Unit,
) {
    // Wraps the player content in a named focus region so focus handling stays scoped to the live
    // player.
    BelvaLinFocusRegion("live-player", true, false) {
        PlayerScreenFocusContent(
            session = session,
            stream = stream,
            channels = channels,
            playerController = playerController,
            onChannelChange = onChannelChange,
            onBack = onBack,
        )
    }
}
