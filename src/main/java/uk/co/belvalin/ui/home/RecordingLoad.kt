/*
 * Pairs loaded recordings with an optional error message, which is null by default.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.recordings.BelvaLinRecording

internal data class RecordingLoad(
    val entries: List<BelvaLinRecording>,
    val error: String? = null
)
