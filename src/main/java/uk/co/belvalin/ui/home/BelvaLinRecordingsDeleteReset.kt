/*
 * Ends the recordings delete flow by clearing the selected recording and dismissing the
 * confirmation.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.recordings.BelvaLinRecording

internal fun clearRecordingDeleteState(
    selected: MutableState<BelvaLinRecording?>,
    confirmDelete: MutableState<Boolean>,
) {
    selected.value = null
    confirmDelete.value = false
}
