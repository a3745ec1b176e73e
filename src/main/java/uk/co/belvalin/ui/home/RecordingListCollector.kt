/*
 * Collects recording-list emissions, wrapping each list in RecordingLoad and writing it to the
 * produceState scope, so each emission replaces the previous value.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import uk.co.belvalin.recordings.BelvaLinRecording

private class RecordingListCollector(
    private val scope: ProduceStateScope<RecordingLoad>,
) : FlowCollector<List<BelvaLinRecording>> {
    override suspend fun emit(value: List<BelvaLinRecording>) {
        scope.value = RecordingLoad(value)
    }
}
