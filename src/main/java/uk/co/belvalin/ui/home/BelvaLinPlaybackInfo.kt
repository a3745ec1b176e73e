/*
 * Shows a bordered, clickable panel that summarizes what a Media3 `Player` is playing. It reads
 * the format of the selected video track and the selected audio track from the player's current
 * tracks. It turns each format into one summary string, with parts joined by bullets. These
 * strings sit in label/value rows below the source, optional method and decision, and display
 * mode. A click anywhere on the panel calls `onClose`.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.tv.material3.Text

@Composable
internal fun BelvaLinPlaybackInfoOverlay(
    player: Player,
    sourceLabel: String,
    playbackMethod: String? = null,
    playbackDecision: String? = null,
    videoDisplayMode: BelvaLinVideoDisplayMode,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The formats are read straight from `player` during composition, so they update only when the
    // caller recomposes this overlay.
    val videoFormat = player.playbackFormat(C.TRACK_TYPE_VIDEO)
    val audioFormat = player.playbackFormat(C.TRACK_TYPE_AUDIO)

    Column(
        modifier = modifier
            .width(300.dp)
            .background(BelvaLinThemedColor(0xF20B1118), RoundedCornerShape(10.dp))
            .border(1.dp, BelvaLinThemedColor(0xFF40566B), RoundedCornerShape(10.dp))
            .clickable { onClose() }
            .padding(16.dp),
    ) {
        Text(
            text = "PLAYBACK INFO",
            color = BelvaLinThemedColor(0xFF8DBEF5),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(10.dp))
        PlaybackInfoRow("Source", sourceLabel)
        // A null or blank method or decision leaves out the whole row rather than showing an empty
        // value.
        playbackMethod?.takeIf { it.isNotBlank() }?.let { PlaybackInfoRow("Method", it) }
        playbackDecision?.takeIf { it.isNotBlank() }?.let { PlaybackInfoRow("Decision", it) }
        PlaybackInfoRow("Display", videoDisplayMode.displayName)
        PlaybackInfoRow("Video", videoInfo(videoFormat))
        PlaybackInfoRow("Audio", audioInfo(audioFormat))
        Spacer(Modifier.height(8.dp))
        Text(
            text = "OK  Close",
            color = BelvaLinThemedColor(0xFF7F8D9E),
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun PlaybackInfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
    ) {
        // The fixed 58dp label width keeps the values aligned in one column across all rows.
        Text(
            text = label,
            color = BelvaLinThemedColor(0xFF8190A2),
            fontSize = 9.sp,
            modifier = Modifier.width(58.dp),
        )
        Text(
            text = value,
            color = BelvaLinThemedColor(0xFFD7E0E9),
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Returns the format of the first selected track in the first selected group of the given type. It
 * returns null when no such track exists, for example before the player has resolved its tracks.
 */
private fun Player.playbackFormat(trackType: Int): Format? {
    for (group in currentTracks.groups) {
        if (group.type != trackType || !group.isSelected) continue
        for (index in 0 until group.length) {
            if (group.isTrackSelected(index)) return group.getTrackFormat(index)
        }
    }
    return null
}

private fun videoInfo(format: Format?): String {
    if (format == null) return "Waiting for video track"
    // Fields the format leaves unknown (zero or negative) are skipped. If none remain, the
    // fallback text "Video track" is shown instead.
    return buildList {
        if (format.width > 0 && format.height > 0) add("${format.width}\u00d7${format.height}")
        playbackCodecLabel(format)?.let { add(it) }
        if (format.frameRate > 0f) add("${format.frameRate.toInt()} fps")
        if (format.bitrate > 0) add(formatBitrate(format.bitrate))
    }.joinToString(" \u2022 ").ifBlank { "Video track" }
}

private fun audioInfo(format: Format?): String {
    if (format == null) return "Waiting for audio track"
    return buildList {
        playbackCodecLabel(format)?.let { add(it) }
        // The common channel counts become layout names: 6 shows "5.1", and an uncommon count such
        // as 4 shows "4 ch".
        if (format.channelCount > 0) {
            add(
                when (format.channelCount) {
                    1 -> "Mono"
                    2 -> "Stereo"
                    6 -> "5.1"
                    8 -> "7.1"
                    else -> "${format.channelCount} ch"
                },
            )
        }
        // Integer division truncates the rate, so 44100 shows "44 kHz".
        if (format.sampleRate > 0) add("${format.sampleRate / 1000} kHz")
        // The language tag is upper-cased as it stands: "en" shows "EN".
        format.language?.takeIf { it.isNotBlank() }?.let { add(it.uppercase()) }
    }.joinToString(" \u2022 ").ifBlank { "Audio track" }
}

/**
 * Prefers the first entry of `codecs`: "avc1.64001F, mp4a.40.2" gives "AVC1.64001F". Otherwise it
 * uses the MIME subtype with "x-" removed: "audio/x-flac" gives "FLAC". It returns null when
 * neither field yields text.
 */
private fun playbackCodecLabel(format: Format): String? {
    format.codecs
        ?.substringBefore(',')
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { return it.uppercase() }
    return format.sampleMimeType
        ?.substringAfter('/')
        ?.replace("x-", "")
        ?.takeIf { it.isNotBlank() }
        ?.uppercase()
}

private fun formatBitrate(bitsPerSecond: Int): String {
    // Mbps keeps one truncated decimal: 5_432_100 gives 5 and (54 % 10) = 4, so "5.4 Mbps". Rates
    // under a million use whole kbps: 640_000 gives "640 kbps".
    return if (bitsPerSecond >= 1_000_000) {
        "${bitsPerSecond / 1_000_000}.${(bitsPerSecond / 100_000) % 10} Mbps"
    } else {
        "${bitsPerSecond / 1_000} kbps"
    }
}
