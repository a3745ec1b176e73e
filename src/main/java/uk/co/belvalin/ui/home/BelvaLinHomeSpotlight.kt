/*
 * Describes one home spotlight entry: destination, text, artwork, progress, open callback, plus
 * optional lazy backdrop loading and television details. artworkKey defaults to destination, title
 * and imageUrl joined with colons.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinHomeDestination

data class BelvaLinHomeSpotlight(
    val destination: BelvaLinHomeDestination,
    val title: String,
    val imageUrl: String?,
    val subtitle: String,
    val progress: Float,
    val actionLabel: String = "Continue watching",
    val loadBackdrop: (suspend () -> String?)? = null,
    val logoUrl: String? = null,
    val television: BelvaLinHomeTelevision? = null,
    val artworkKey: String = "$destination:$title:$imageUrl",
    val onOpen: () -> Unit,
)
