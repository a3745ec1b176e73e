/*
 * Stores each loaded tonight result into a produceState scope, tagged with the source identity it
 * was requested for, and records which revision it answers.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.flow.FlowCollector
import uk.co.belvalin.data.iptv.BelvaLinTonightResult

@Suppress("FunctionName")
internal class BelvaLinTonightLoadedCollector(
    private val scope: ProduceStateScope<Pair<Any?, BelvaLinTonightResult>?>,
    private val sourceIdentity: Any?,
    private val revision: MutableIntState,
    private val refreshedRevision: MutableIntState,
) : FlowCollector<BelvaLinTonightResult> {
    override suspend fun emit(value: BelvaLinTonightResult) {
        // Copied before publishing, so with revision 3 at emit time, refreshedRevision is already
        // 3 when the result appears.
        refreshedRevision.intValue = revision.intValue
        scope.value = sourceIdentity to value
    }
}
