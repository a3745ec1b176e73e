/*
 * Click handler that records which member's menu is open by storing that id.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

internal class MemberMenuSelection(
    private val id: String,
    private val memberMenu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        memberMenu.value = id
    }
}
