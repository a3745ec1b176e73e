package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem

@Composable
private fun MediaServerNextEpisodeOverlay(
    nextEpisode: MediaServerPlaybackItem,
    secondsRemaining: Int,
    onPlayNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .width(360.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(BelvaLinThemedColor(0xB80B1118))
            .border(1.dp, BelvaLinThemedColor(0xFF35485B), RoundedCornerShape(12.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "UP NEXT IN ${secondsRemaining}",
            color = BelvaLinThemedColor(0xFF8DBEF5),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(7.dp))
        Text(
            text = nextEpisode.displayTitle,
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        nextEpisode.displaySubtitle?.let { subtitle ->
            Text(
                text = subtitle,
                color = BelvaLinThemedColor(0xFFAFBAC7),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            BelvaLinNextEpisodeActionButton(
                label = "Next Episode",
                primary = true,
                onClick = onPlayNow,
            )
            Spacer(Modifier.width(9.dp))
            BelvaLinNextEpisodeActionButton(
                label = "Cancel",
                primary = false,
                onClick = onCancel,
            )
        }
    }
}

fun buildMediaServerPlayerTrackOptions(
    tracks: Tracks,
    trackType: Int,
    includeOff: Boolean,
): List<MediaServerPlayerTrackOption> {
    val options = mutableListOf<MediaServerPlayerTrackOption>()
    // Off counts as selected only when no group of this type is selected, so an enabled track
    // always takes the highlight from Off.
    val hasSelectedTrack = tracks.groups.any { group -> group.type == trackType && group.isSelected }
    if (includeOff) {
        options += MediaServerPlayerTrackOption(
            trackType = trackType,
            mediaTrackGroup = null,
            trackIndex = null,
            label = "Off",
            selected = !hasSelectedTrack,
            isOff = true,
        )
    }
    // Numbering counts only listed tracks across all groups, so fallback names follow list order
    // rather than raw track indices.
    var fallbackNumber = 1
    tracks.groups
        .filter { group -> group.type == trackType }
        .forEach { group ->
            val mediaTrackGroup = group.mediaTrackGroup
            for (trackIndex in 0 until group.length) {
                // Passing true keeps tracks that are recognised but exceed the device's reported
                // capabilities. Only unsupported ones are dropped.
                if (!group.isTrackSupported(trackIndex, true)) continue
                val format = group.getTrackFormat(trackIndex)
                options += MediaServerPlayerTrackOption(
                    trackType = trackType,
                    mediaTrackGroup = mediaTrackGroup,
                    trackIndex = trackIndex,
                    label = buildMediaServerPlayerTrackLabel(
                        format = format,
                        trackType = trackType,
                        fallbackNumber = fallbackNumber,
                    ),
                    selected = group.isTrackSelected(trackIndex),
                    isOff = false,
                )
                fallbackNumber += 1
            }
        }
    return options
}

/**
 * When nothing is selected, this falls back to 0. Without an Off entry, that highlights the first
 * real track even though it is not playing.
 */
fun selectedMediaServerPlayerTrackIndex(options: List<MediaServerPlayerTrackOption>): Int =
    options.indexOfFirst { option -> option.selected }.takeIf { index -> index >= 0 } ?: 0

fun applyMediaServerPlayerTrackOption(
    player: Player,
    option: MediaServerPlayerTrackOption,
) {
    val parameters = player.trackSelectionParameters.buildUpon()
    if (option.isOff) {
        // Overrides are cleared before disabling, so choosing a track later does not revive a
        // stale override.
        parameters
            .clearOverridesOfType(option.trackType)
            .setTrackTypeDisabled(option.trackType, true)
    } else {
        // An option without a group or index leaves the player untouched. The builder is simply
        // dropped.
        val mediaTrackGroup = option.mediaTrackGroup ?: return
        val trackIndex = option.trackIndex ?: return
        // The type is re-enabled because an earlier Off would otherwise keep the new override from
        // playing. The override replaces any other override of the same type.
        parameters
            .setTrackTypeDisabled(option.trackType, false)
            .setOverrideForType(TrackSelectionOverride(mediaTrackGroup, trackIndex))
    }
    // Nothing takes effect until the built parameters are assigned back to the player.
    player.trackSelectionParameters = parameters.build()
}

private fun buildMediaServerPlayerTrackLabel(
    format: Format,
    trackType: Int,
    fallbackNumber: Int,
): String {
    val parts = mutableListOf<String>()
    val label = format.label?.trim()?.takeIf { it.isNotEmpty() }
    val language = mediaServerPlayerTrackLanguageName(format.language)

    label?.let(parts::add)
    // The language is skipped when it matches the label ignoring case, so "English" is not shown
    // twice.
    language?.takeIf { languageText ->
        parts.none { part -> part.equals(languageText, ignoreCase = true) }
    }?.let(parts::add)

    if (trackType == C.TRACK_TYPE_AUDIO) {
        // Unknown counts are negative, hence the > 0 check. For example, 6 gives "5.1", 4 gives "4
        // ch", and -1 adds nothing.
        when (format.channelCount) {
            1 -> "Mono"
            2 -> "Stereo"
            6 -> "5.1"
            8 -> "7.1"
            else -> if (format.channelCount > 0) "${format.channelCount} ch" else null
        }?.let(parts::add)
    }

    mediaServerPlayerTrackCodecLabel(format.sampleMimeType)?.let(parts::add)

    // The numbered name appears only when no label, language, channel or codec text was found.
    if (parts.isEmpty()) {
        parts += if (trackType == C.TRACK_TYPE_AUDIO) {
            "Audio $fallbackNumber"
        } else {
            "Subtitle $fallbackNumber"
        }
    }

    // For example, label "Director", language "English" and 2 channels give "Director  •  English
    // •  Stereo", plus any codec text.
    return parts.distinct().joinToString("  •  ")
}
