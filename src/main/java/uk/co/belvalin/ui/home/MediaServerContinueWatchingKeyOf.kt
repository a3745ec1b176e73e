/*
 * Maps a grid index to a key by applying the per-item key function to that resume item.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerResumeItem

private class MediaServerContinueWatchingKeyOf(
  private val key: (Any) -> Any,
  private val items: List<MediaServerResumeItem>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(items[index])
  }
}
