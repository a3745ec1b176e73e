/*
 * Turns an item-based content-type selector into an index-based one; the default gives every item
 * null.
 */
package uk.co.belvalin.ui.home

internal fun <T> belvaLinRecordingItemContentType(
    contentType: (T) -> Any? = BelvaLinRecordingDefaultKey,
    items: List<T>,
): (Int) -> Any? = { index -> contentType(items[index]) }
