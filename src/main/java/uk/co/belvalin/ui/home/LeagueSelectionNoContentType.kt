/*
 * Content-type function that returns null for every item it is given.
 */
package uk.co.belvalin.ui.home

internal object LeagueSelectionNoContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null as Nothing?
}
