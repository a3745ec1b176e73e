/*
 * Enumerates five hub views; each ordinal follows declaration order, from COLLECTIONS at zero to
 * PLAYLISTS at four.
 */
package uk.co.belvalin.ui.home

enum class MediaServerHubView {
    COLLECTIONS,
    FAVOURITES,
    RECENTLY_ADDED,
    NEXT_UP,
    PLAYLISTS,
}
