/*
 * Click action that selects one recording by writing it into shared state.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.recordings.BelvaLinRecording

private class RecordingSelectAction(
    private val entry: BelvaLinRecording,
    private val selected: MutableState<BelvaLinRecording?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any earlier selection, and readers of selected recompose.
        selected.value = entry
    }

}
