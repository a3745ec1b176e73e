package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * Adds no state of its own: every argument goes to MediaServerPlayerScreenFocusContent unchanged
 * inside the "server-player" focus region. Episode neighbours default to null and the
 * previous/next callbacks to no-ops, so a caller that omits them gets handlers that do nothing.
 */
@Composable
fun MediaServerPlayerScreen(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    previousEpisode: MediaServerPlaybackItem? = null,
    nextEpisode: MediaServerPlaybackItem? = null,
    autoplayNextEnabled: Boolean = false,
    onPlaybackChanged: () -> Unit,
    onPlayPrevious: () -> Unit = {},
    onPlayNext: () -> Unit = {},
    onFinished: () -> Unit,
    onBack: () -> Unit,
) {
    BelvaLinFocusRegion("server-player", true, false) {
        MediaServerPlayerScreenFocusContent(
            session = session,
            item = item,
            previousEpisode = previousEpisode,
            nextEpisode = nextEpisode,
            autoplayNextEnabled = autoplayNextEnabled,
            onPlaybackChanged = onPlaybackChanged,
            onPlayPrevious = onPlayPrevious,
            onPlayNext = onPlayNext,
            onFinished = onFinished,
            onBack = onBack,
        )
    }
}

/**
 * The menu content sits in its own "track-menu" focus region and gets the arguments unchanged,
 * including selectedIndex, which is not checked against either option list here.
 */
@Composable
fun MediaServerTrackMenu(
    modifier: Modifier = Modifier,
    selectedTab: MediaServerPlayerTrackMenuTab,
    audioOptions: List<MediaServerPlayerTrackOption>,
    subtitleOptions: List<MediaServerPlayerTrackOption>,
    selectedIndex: Int,
    onTabSelected: (MediaServerPlayerTrackMenuTab) -> Unit,
    onOptionSelected: (Int, MediaServerPlayerTrackOption) -> Unit,
) {
    BelvaLinFocusRegion("track-menu", true, false) {
        MediaServerTrackMenuFocusContent(
            modifier = modifier,
            selectedTab = selectedTab,
            audioOptions = audioOptions,
            subtitleOptions = subtitleOptions,
            selectedIndex = selectedIndex,
            onTabSelected = onTabSelected,
            onOptionSelected = onOptionSelected,
        )
    }
}

// State setters used by the player screen's focus content and the resolved player screen.
private fun MutableState<MediaServerPlaybackSource?>.setPlaybackSourceState(value: MediaServerPlaybackSource?) {
    this.value = value
}

private fun MutableState<String?>.setFocusContentText(value: String?) {
    this.value = value
}

/**
 * No clamping: negative or out-of-range positions are stored as given. Writing longValue keeps the
 * Long unboxed.
 */
private fun MutableLongState.setResolvedPositionMs(value: Long) {
    this.longValue = value
}

private fun MutableLongState.setResolvedDurationMs(value: Long) {
    this.longValue = value
}

private fun MutableState<BelvaLinVideoDisplayMode>.setResolvedDisplayMode(value: BelvaLinVideoDisplayMode) {
    this.value = value
}

private fun MutableState<BelvaLinPlaybackControlTarget>.setResolvedControlTarget(value: BelvaLinPlaybackControlTarget) {
    this.value = value
}

private fun MutableState<Int?>.setResolvedSelectedIndex(value: Int?) {
    this.value = value
}

private fun MutableState<String?>.setResolvedText(value: String?) {
    this.value = value
}

private fun MutableState<String>.setResolvedTitle(value: String) {
    this.value = value
}

private fun MutableState<String>.setResolvedSubtitle(value: String) {
    this.value = value
}

/**
 * Does the same as the position and duration setters; only the name differs.
 */
private fun MutableLongState.setResolvedLongValue(value: Long) {
    this.longValue = value
}

private fun MutableState<MediaServerPlayerTrackMenuTab>.setResolvedTrackTab(value: MediaServerPlayerTrackMenuTab) {
    this.value = value
}
