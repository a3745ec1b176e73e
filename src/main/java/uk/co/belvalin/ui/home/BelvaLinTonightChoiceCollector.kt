/*
 * Forwards each emitted discovery-preferences value into a produceState scope, paired with the
 * watchlist's profile id.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryPreferences

@Suppress("FunctionName")
internal class BelvaLinTonightChoiceCollector(
    private val scope: ProduceStateScope<Pair<String?, BelvaLinDiscoveryPreferences>?>,
    private val watchlist: BelvaLinWatchlistController,
    ) : FlowCollector<BelvaLinDiscoveryPreferences> {
    override suspend fun emit(value: BelvaLinDiscoveryPreferences) {
        // profileId is read on every emission rather than captured once at construction.
        scope.value = watchlist.profileId to value
    }
}
