/*
 * A function for any item that always returns null, typed as Nothing?.
 */
package uk.co.belvalin.ui.home

object MediaServerSeriesNoKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
