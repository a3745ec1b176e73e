/*
 * Draws one series-picker episode card per index and, on click, hands onPlayEpisode the episodes
 * before it, the episode itself and the episodes after it. The card is flagged as the resume
 * episode when its id equals the resume item's id.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSession

private class SeriesPickerIndexedItemContent(
  private val items: List<MediaServerEpisode>,
  private val session: MediaServerSession,
  private val resumeItem: MediaServerResumeItem,
  private val onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
  private val episodesState: MutableState<List<MediaServerEpisode>>,
) : @Composable (LazyGridItemScope, Int) -> Unit {

  @Composable
  override fun invoke(scope: LazyGridItemScope, index: Int) {
    val episode = items[index]
    val isResumePoint = episode.id == resumeItem.id
    // The split reads episodesState.value rather than items, so the two must share order; index 2
    // of five gives two before and two after.
    MediaServerContinueWatchingEpisodeCard(
        session = session, episode = episode, isResumeEpisode = isResumePoint,
        onClick = {
          // Episodes before the chosen one, the chosen one, and the ones queued after it
          onPlayEpisode(
              episodesState.value.take(index),
              episode,
              episodesState.value.drop(index + 1)
          )
        })
  }
}
