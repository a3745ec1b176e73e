/*
 * Draws the continue-watching grid cell for an index: the resume item at that index becomes a card
 * whose click either stores it for the series picker or clears the episode queues and sets the
 * playing item, all through the MutableState holders passed in.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSession

private class MediaServerContinueWatchingItemContent(
  private val items: List<MediaServerResumeItem>,
  private val session: MediaServerSession,
  private val displayItems: List<MediaServerResumeItem>,
  private val firstItemFocus: FocusRequester,
  private val selectedSeriesResumeItemState: MutableState<MediaServerResumeItem?>,
  private val previousEpisodeItemsState: MutableState<List<MediaServerPlaybackItem>>,
  private val queuedEpisodeItemsState: MutableState<List<MediaServerPlaybackItem>>,
  private val playingItemState: MutableState<MediaServerPlaybackItem?>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
  @Composable
  override fun invoke(scope: LazyGridItemScope, index: Int) {
    val item = items[index]
    // Only the card whose id matches the first display item gets the focus requester, so initial
    // focus lands there; displayItems must not be empty or first() throws.
    MediaServerContinueWatchingCard(
        session,
        item,
        focusRequester = if(item.id == displayItems.first().id) firstItemFocus else null,
        onClick = {
          // Episodes that belong to a series open the series picker; anything else plays directly
          if(item.type.equals(other="Episode", ignoreCase=true) && !item.seriesId.isNullOrBlank()) {
            selectedSeriesResumeItemState.value = item
          } else {
            // Clearing both queues before setting the playing item means a directly played item
            // has no previous or next episodes.
            previousEpisodeItemsState.value = emptyList()
            queuedEpisodeItemsState.value = emptyList()
            // Fields are copied across one to one, with playbackPositionTicks becoming the resume
            // position.
            playingItemState.value = MediaServerPlaybackItem(
                id=item.id,
                name=item.name,
                resumePositionTicks=item.playbackPositionTicks,
                runTimeTicks=item.runTimeTicks,
                mediaType=item.type,
                seriesName=item.seriesName,
                seasonNumber=item.seasonNumber,
                episodeNumber=item.episodeNumber
            )
          }
        }
    )
  }
}
