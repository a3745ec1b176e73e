package uk.co.belvalin.recordings

import kotlinx.coroutines.flow.MutableStateFlow

object BelvaLinRecordingNavigation {
    const val OPEN_ACTION = "uk.co.belvalin.OPEN_RECORDINGS"
    /**
     * Set to true to ask for the recordings screen to open.
     */
    val requested = MutableStateFlow(false)
}
