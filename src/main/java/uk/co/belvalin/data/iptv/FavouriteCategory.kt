package uk.co.belvalin.data.iptv

/**
 * A favourite Live TV category. Stored as a snapshot of the category's id and name, decoupled from
 * [XtreamCategory].
 */
data class FavouriteCategory(
    val id: String,
    val name: String,
)
