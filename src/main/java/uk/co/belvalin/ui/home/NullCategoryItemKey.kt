package uk.co.belvalin.ui.home

/**
 * Key function that always returns null for category items.
 */
object NullCategoryItemKey : (Any?) -> Any? {
	override fun invoke(p1: Any?): Any? {
		return null
	}
}
