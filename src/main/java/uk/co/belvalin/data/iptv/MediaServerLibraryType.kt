package uk.co.belvalin.data.iptv

/**
 * What kind of media a library holds.
 */
enum class MediaServerLibraryType { MOVIES, TV_SHOWS, HOME_VIDEOS, MUSIC_VIDEOS, MIXED, OTHER }
