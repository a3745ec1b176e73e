/*
 * Returns null for every item it is given, whatever its type.
 */
package uk.co.belvalin.ui.home

object NullItemKey : (Any?) -> Any? {
	override fun invoke(item: Any?): Any? {
		return null
	}
}
