/*
 * Key or content-type function that yields null for every programme.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgProgramme

object CatchUpNoKey : (XtreamEpgProgramme) -> Nothing? {
    override fun invoke(
        programme: XtreamEpgProgramme,
    ): Nothing? = null
}
