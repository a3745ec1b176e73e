/*
 * Turns a list computation into a result that Compose remembers. An unchanged input skips the
 * work, and up to 128 items are computed during composition. Larger lists run on
 * Dispatchers.Default and show an empty loading result until they finish.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Composable
fun <T> rememberBelvaLinCatalogueResult(
    items: List<T>,
    unchanged: Boolean,
    vararg inputs: Any?,
    calculate: () -> List<T>,
): BelvaLinCatalogueResult<T> {
    // Hands back the input list as is, without calling calculate.
    if (unchanged) return BelvaLinCatalogueResult(items)
    // Small lists are computed inline; larger ones on a background dispatcher.
    if (items.size <= 128) {
        return remember(items, *inputs) { BelvaLinCatalogueResult(calculate()) }
    }
    // A new token for each change of items or inputs restarts the producer and tags what it
    // outputs.
    val request = remember(items, *inputs) { Any() }
    val result by produceState<Pair<Any, List<T>>?>(initialValue = null, request) {
        value = withContext(Dispatchers.Default) {
            // These checks let a superseded job stop before and after the costly calculation
            // without publishing.
            currentCoroutineContext().ensureActive()
            val calculated = calculate()
            currentCoroutineContext().ensureActive()
            request to calculated
        }
    }
    val current = result
    // Comparing identity throws away output from an earlier token, so the old list gives way to
    // loading when inputs change.
    return if (current?.first === request) {
        BelvaLinCatalogueResult(current.second)
    } else {
        BelvaLinCatalogueResult(emptyList(), loading = true)
    }
}
