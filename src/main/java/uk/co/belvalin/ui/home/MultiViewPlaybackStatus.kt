/*
 * Display state for one tile; the defaults describe a tile with no channel chosen.
 */
package uk.co.belvalin.ui.home

internal data class MultiViewPlaybackStatus(
    val label: String = "Choose a channel",
    val buffering: Boolean = false,
    val error: Boolean = false,
    val recoveryAttempt: Int = 0,
)
