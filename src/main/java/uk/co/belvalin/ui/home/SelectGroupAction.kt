/*
 * Stores the group key in the shared selection with the flag true, where OpenGroupAction stores
 * false.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.BelvaLinSearchGroup

internal class SelectGroupAction(
    private val group: BelvaLinSearchGroup,
    private val selection: MutableState<Pair<String, Boolean>?>,
) : () -> Unit {
    override fun invoke() {
        selection.value = group.key to true
    }
}
