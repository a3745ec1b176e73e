/*
 * Feeds each discovery-preferences emission into a produceState scope, pairing it with the
 * watchlist's profile id.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import uk.co.belvalin.data.iptv.BelvaLinDiscoveryPreferences

private class ChoiceLoadCollector(
    private val scope: ProduceStateScope<Pair<String?, BelvaLinDiscoveryPreferences>?>,
    private val watchlist: BelvaLinWatchlistController
) : FlowCollector<BelvaLinDiscoveryPreferences> {
    override suspend fun emit(value: BelvaLinDiscoveryPreferences) {
        // profileId is read on every emit rather than captured at construction, so each pair
        // carries the id current when the value arrived.
        scope.value = watchlist.profileId to value
    }
}
