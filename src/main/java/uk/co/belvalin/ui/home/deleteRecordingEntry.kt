/*
 * Removes a recording from the store, deleting its file first when deleteFile is true; failures
 * become a user message set on the main thread.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.belvalin.recordings.BelvaLinRecording
import uk.co.belvalin.recordings.BelvaLinRecordingStorage
import uk.co.belvalin.recordings.BelvaLinRecordingStore
import java.util.concurrent.CancellationException

internal suspend fun deleteRecordingEntry(
    deleteFile: Boolean,
    context: Context,
    entry: BelvaLinRecording,
    store: BelvaLinRecordingStore,
    feedback: MutableState<String?>,
) {
    try {
        // check(false) turns a failed file delete into an IllegalStateException, which skips store
        // removal so the entry stays.
        if (deleteFile && !BelvaLinRecordingStorage(context).delete(entry)) check(false)
        store.remove(entry.id)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        // Report the failure to the user on the main thread.
        withContext(Dispatchers.Main) {
            feedback.value =
                "The file could not be deleted. Reconnect its folder or remove only the library entry."
        }
    }
}
