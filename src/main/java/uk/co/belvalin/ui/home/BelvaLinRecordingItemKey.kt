/*
 * Turns an item-based key selector into one that looks items up by index.
 */
package uk.co.belvalin.ui.home

internal fun <T> belvaLinRecordingItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
