/*
 * Wraps a known, possibly null backdrop as a suspend loader that returns it unchanged.
 */
package uk.co.belvalin.ui.home

internal class HomeScreenBackdropValue(
    private val backdrop: String?,
) : suspend () -> String? {
    override suspend fun invoke(): String? = backdrop
}
