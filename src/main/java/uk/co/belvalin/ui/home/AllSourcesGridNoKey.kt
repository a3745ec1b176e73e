/*
 * A function that returns null for every item it is given.
 */
package uk.co.belvalin.ui.home

private object AllSourcesGridNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
