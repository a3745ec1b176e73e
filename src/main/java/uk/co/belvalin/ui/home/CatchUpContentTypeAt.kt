/*
 * Maps a list index to the content type of the programme at that index.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgProgramme

class CatchUpContentTypeAt(
    private val contentType: (XtreamEpgProgramme) -> Any?,
    private val items: List<XtreamEpgProgramme>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(
        index: Int,
    ) = contentType(items[index])

}
