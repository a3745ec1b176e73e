/*
 * Provides a callback with no parameters that performs no action when invoked.
 */
package uk.co.belvalin.ui.home

internal object EquipNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
