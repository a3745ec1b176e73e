/*
 * Turns a per-item content-type function into a per-index one by reading the resume item at each
 * index.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerResumeItem

private class MediaServerContinueWatchingContentTypeOf(
  private val contentType: (Any) -> Any?,
  private val items: List<MediaServerResumeItem>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
