/*
 * Describes one Home backdrop scene: a key, an optional destination, and an optional image,
 * television and programme title.
 */
package uk.co.belvalin.ui.home

import coil3.Image
import uk.co.belvalin.data.iptv.BelvaLinHomeDestination

internal data class BelvaLinHomeScene(
    val key: String,
    val destination: BelvaLinHomeDestination?,
    val image: Image? = null,
    val television: BelvaLinHomeTelevision? = null,
    val programmeTitle: String? = null,
)
