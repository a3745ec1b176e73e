/*
 * Asks the store to recover interrupted recordings, passing the recording service's current active
 * id.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.recordings.BelvaLinRecordingService
import uk.co.belvalin.recordings.BelvaLinRecordingStore

internal suspend fun recoverInterruptedRecordings(store: BelvaLinRecordingStore) {
    store.recoverInterrupted(BelvaLinRecordingService.activeId)
}
