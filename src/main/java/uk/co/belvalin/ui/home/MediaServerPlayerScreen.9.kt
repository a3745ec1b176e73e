package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.tv.material3.Text

internal enum class MediaServerPlayerTrackMenuTab {
    AUDIO,
    SUBTITLES
}

internal data class MediaServerPlayerTrackOption(
    val label: String,
    val selected: Boolean
)

@Composable
private fun MediaServerTrackMenuTabText(
    title: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    Text(
        text = if (selected) "●  $title" else "○  $title",
        modifier = Modifier.clickable(onClick = onClick),
        color = if (selected) Color.White else BelvaLinThemedColor(0xFF7F8DA0),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

private fun mediaServerMediaItem(streamUrl: String): MediaItem {
    // Only the part before the query string is checked, so a signed URL such as
    // "live.m3u8?token=abc" is still given the HLS MIME type; other URLs are left for the player
    // to detect.
    return if (streamUrl.substringBefore('?').endsWith(".m3u8", ignoreCase = true)) {
        MediaItem.Builder()
            .setUri(streamUrl)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()
    } else {
        MediaItem.fromUri(streamUrl)
    }
}

private fun formatMediaServerPlayerTime(milliseconds: Long): String {
    // Whole seconds only, so 999 ms shows as "00:00", and negative input is clamped to "00:00".
    val totalSeconds = (milliseconds / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L

    // Hours appear only when non-zero, e.g. 3_725_000 ms gives "1:02:05" and 65_000 ms gives
    // "01:05".
    return if (hours > 0L) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}

private fun mediaServerTrackMenuSelectAudio(
    onTabSelected: (MediaServerPlayerTrackMenuTab) -> Unit
) {
    onTabSelected(MediaServerPlayerTrackMenuTab.AUDIO)
}

private fun mediaServerTrackMenuSelectSubtitles(
    onTabSelected: (MediaServerPlayerTrackMenuTab) -> Unit
) {
    onTabSelected(MediaServerPlayerTrackMenuTab.SUBTITLES)
}

private fun LazyListScope.mediaServerTrackMenuTrackList(
    options: List<MediaServerPlayerTrackOption>,
    selectedIndex: Int,
    onSelect: (Int, MediaServerPlayerTrackOption) -> Unit
) {
    // Keys are list positions, not track identity.
    items(options.size, key = { it }) { index ->
        val option = options[index]
        // Two separate states: selectedIndex drives the highlighted row, while option.selected
        // marks the track already in use with a check.
        val isSelected = index == selectedIndex
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) BelvaLinThemedColor(0xFF23354C) else Color.Transparent,
                    RoundedCornerShape(8.dp)
                )
                .clickable { onSelect(index, option) }
                .padding(horizontal = 12.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unchecked rows still draw a transparent placeholder, so the spacer and label follow
            // it in every row.
            Text(
                text = if (option.selected) "✓" else " ",
                color = if (option.selected) Color.White else Color.Transparent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = option.label,
                color = if (isSelected) Color.White else BelvaLinThemedColor(0xFFC0CAD7),
                fontSize = 10.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }

        // The gap goes only between rows, with none after the last.
        if (index < options.lastIndex) {
            Spacer(modifier = Modifier.height(3.dp))
        }
    }
}
