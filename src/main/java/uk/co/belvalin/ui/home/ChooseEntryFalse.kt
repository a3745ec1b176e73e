/*
 * Bundles one watchlist entry with its coroutine scope, stores and UI states into a no-argument
 * callback that runs chooseDiscoveryOption with false as the final argument.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryStore
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry

internal class ChooseEntryFalse(
    private val entry: BelvaLinWatchlistEntry,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val store: BelvaLinDiscoveryStore,
    private val watchlist: BelvaLinWatchlistController,
    private val messageState: MutableState<String?>
) : () -> Unit {
    /**
     * Every call passes the same captured objects; only the trailing flag differs from
     * ChooseEntryTrue.
     */
    override fun invoke() =
        chooseDiscoveryOption(scope, busyState, store, watchlist, messageState, entry, false)
}
