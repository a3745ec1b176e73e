/*
 * Pairs a decoded backdrop image with its url, an optional programme and expiry seconds, which are
 * unbounded by default.
 */
package uk.co.belvalin.ui.home

import coil3.Image
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

internal data class BelvaLinDecodedBackdrop(
    val image: Image,
    val url: String,
    val programme: XtreamEpgProgramme? = null,
    val validUntilSeconds: Long = Long.MAX_VALUE,
)
