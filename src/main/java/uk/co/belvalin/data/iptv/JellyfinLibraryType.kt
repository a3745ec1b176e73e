package uk.co.belvalin.data.iptv

/** High-level grouping for a library. */
enum class JellyfinLibraryType {
    /**
     * MIXED and OTHER are distinct values, so code branching on this enum must handle both.
     */
    MOVIES, TV_SHOWS, HOME_VIDEOS, MUSIC_VIDEOS, MIXED, OTHER
}
