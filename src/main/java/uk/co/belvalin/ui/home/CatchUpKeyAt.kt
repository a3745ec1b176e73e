/*
 * Maps a list index to the key the key function gives for that programme.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgProgramme

class CatchUpKeyAt(
    private val key: (XtreamEpgProgramme) -> Any?,
    private val items: List<XtreamEpgProgramme>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ) = key(items[index])

}
