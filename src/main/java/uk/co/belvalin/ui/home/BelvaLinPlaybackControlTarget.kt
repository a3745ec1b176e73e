/*
 * Enumerates seven playback controls, with ordinals 0 to 6 in declaration order.
 */
package uk.co.belvalin.ui.home

enum class BelvaLinPlaybackControlTarget {
    SEEK,
    PREVIOUS_EPISODE,
    PLAY_PAUSE,
    NEXT_EPISODE,
    VIDEO,
    TRACKS,
    INFO
}
