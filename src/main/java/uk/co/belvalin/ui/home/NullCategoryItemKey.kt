/*
 * Returns null for any item, so no item gets a custom key.
 */
package uk.co.belvalin.ui.home

object NullCategoryItemKey : (Any?) -> Any? {
	override fun invoke(item: Any?): Any? {
		return null
	}
}
