/*
 * Click handler for a search group: a lone member runs its own onOpen, otherwise the group key is
 * stored in selection with the flag false.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.BelvaLinSearchGroup

internal class OpenGroupAction(
    private val members: List<BelvaLinUnifiedResult>,
    private val first: BelvaLinUnifiedResult,
    private val group: BelvaLinSearchGroup,
    private val selection: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        when {
            members.size == 1 -> first.onOpen.invoke()
            else -> selection.value = group.key to false
        }
    }
}
