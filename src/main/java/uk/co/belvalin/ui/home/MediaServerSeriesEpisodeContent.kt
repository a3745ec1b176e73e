/*
 * Renders the episode at a given list position as a MediaServerEpisodeRow. The row gets the shared
 * session, that episode's focus requester from the map, and a remembered play action built from
 * the shared last-played and episodes states.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerSession

class MediaServerSeriesEpisodeContent(
    private val items: List<MediaServerEpisode>,
    private val session: MediaServerSession?,
    private val episodeFocusRequesters: Map<String, FocusRequester>,
    private val lastPlayedEpisodeId: MutableState<String?>,
    private val episodes: MutableState<List<MediaServerEpisode>>,
    private val onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val item = items[index]
        val episode = item
        MediaServerEpisodeRow(
            session = session,
            episode = episode,
            focusRequester = episodeFocusRequesters[episode.id],
            onPlayEpisode = remember(lastPlayedEpisodeId, episode, episodes, onPlayEpisode) {
                // The action is rebuilt only when one of the four remember keys changes, so
                // recompositions with equal keys reuse the same action object.
                MediaServerEpisodePlayAction(episode, onPlayEpisode, lastPlayedEpisodeId, episodes)
            }
        )
    }
}
