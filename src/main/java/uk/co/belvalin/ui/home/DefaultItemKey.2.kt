package uk.co.belvalin.ui.home

/**
 * Key function that returns null for every item, so items get no explicit key.
 */
object DefaultItemKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
