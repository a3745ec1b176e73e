package uk.co.belvalin.data.iptv

/**
 * A live, movie or series category as the panel lists it, or one the app makes (All, Favourites).
 */
data class XtreamCategory(
    val id: String,
    val name: String,
)
