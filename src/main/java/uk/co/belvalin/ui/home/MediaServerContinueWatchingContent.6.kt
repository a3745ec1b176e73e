package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSession

// Episodes already marked as played start again from the beginning.
private fun MediaServerEpisode.toContinueWatchingPlaybackItem(seriesName: String?): MediaServerPlaybackItem =
    MediaServerPlaybackItem(
        id = id,
        name = name,
        resumePositionTicks = if (played) 0L else playbackPositionTicks,
        runTimeTicks = runTimeTicks,
        mediaType = "Episode",
        seriesName = seriesName,
        seasonNumber = seasonNumber,
        episodeNumber = indexNumber,
    )

@Composable
private fun MediaServerContinueWatchingMessage(
    title: String,
    message: String,
) {
    // The state kind is derived from the title alone, so the same title always gets the same kind
    // whatever the message says.
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
    )
}

@Composable
private fun MediaServerContinueWatchingSeriesPicker(
    session: MediaServerSession,
    resumeItem: MediaServerResumeItem,
    onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
    onBack: () -> Unit,
) {
    // The source id carries the series id, so pickers for different series get distinct ids, while
    // reopening the same series reuses one.
    BelvaLinFocusRegion(
        key = "continue-series:${resumeItem.seriesId}",
    ) {
        // Session, resume item and both callbacks are passed through unchanged.
        MediaServerContinueWatchingSeriesPickerFocusContent(
            session = session,
            resumeItem = resumeItem,
            onPlayEpisode = onPlayEpisode,
            onBack = onBack,
        )
    }
}
