/*
 * A single shared action that does nothing, for when no handler applies.
 */
package uk.co.belvalin.ui.home

internal object LiveTvNoOpAction : () -> Unit {
	override fun invoke() {}
}
