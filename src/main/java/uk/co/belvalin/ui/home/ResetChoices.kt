/*
 * Resets stored discovery choices for the watchlist's current profile and reports the outcome
 * through messageState, which is cleared on success or set to a retry message on failure.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryStore

internal suspend fun resetChoices(
    store: BelvaLinDiscoveryStore,
    watchlist: BelvaLinWatchlistController,
    messageState: MutableState<String?>
) {
    try {
        store.reset(watchlist.profileId)
        // This runs only after reset returns, so an earlier error message stays visible if reset
        // throws.
        messageState.value = null
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        messageState.value = "Your choices could not be reset. Try again."
    }
}
