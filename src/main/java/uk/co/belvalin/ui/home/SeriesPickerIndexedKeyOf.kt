/*
 * Maps an index to a key via a function given both the index and its episode.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerEpisode

private class SeriesPickerIndexedKeyOf(
  private val key: (Int, Any) -> Any,
  private val items: List<MediaServerEpisode>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
