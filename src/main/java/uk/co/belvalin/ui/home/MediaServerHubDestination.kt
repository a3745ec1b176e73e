/*
 * The seven fixed destinations of the media-server hub; entries carry no data.
 */
package uk.co.belvalin.ui.home

enum class MediaServerHubDestination {
  LIBRARIES,
  COLLECTIONS,
  CONTINUE_WATCHING,
  FAVOURITES,
  RECENTLY_ADDED,
  NEXT_UP,
  PLAYLISTS,
}
