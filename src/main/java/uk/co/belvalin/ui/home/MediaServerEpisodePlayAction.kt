/*
 * Click handler for one episode: it records the episode as last played, then splits the current
 * episode list around it and passes the earlier episodes, the episode and the later episodes to
 * the play callback.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerEpisode

internal class MediaServerEpisodePlayAction(
    private val episode: MediaServerEpisode,
    private val onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
    private val lastPlayedEpisodeId: MutableState<String?>,
    private val episodes: MutableState<List<MediaServerEpisode>>,
) : () -> Unit {
    override fun invoke() {
        lastPlayedEpisodeId.value = episode.id
        val allEpisodes = episodes.value
        // If the id is missing, index is -1 and both neighbour lists are empty; at index 2 of
        // five, before holds two episodes and after holds two.
        val index = allEpisodes.indexOfFirst { candidate -> candidate.id == episode.id }
        val before = if (index >= 0) episodes.value.take(index) else emptyList()
        val after = if (index >= 0) episodes.value.drop(index + 1) else emptyList()
        onPlayEpisode(before, episode, after)
    }
}
