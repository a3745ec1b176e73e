package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerEpisode

/**
 * Gives every episode a null content type, while still reading the item so a bad index fails here.
 */
private class SeriesPickerIndexedNullContentType(
  private val items: List<MediaServerEpisode>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    // The item is still read, but no content type is given
    items[index]
    return null
  }
}
