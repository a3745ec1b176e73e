/*
 * Maps any list index to a null key, after a read that checks the index.
 */
package uk.co.belvalin.ui.home

/**
 * Returns no key but still reads items[index], so bad indices throw as in the other lookups.
 */
class NullItemKeyAt(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? { items[index]; return null }
}
