package uk.co.belvalin.ui.home

// Per-position key for an indexed movie list: forwards the index and the item at it.
internal fun <T> moviesItemKey(key: (Int, T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(index, items[index]) }
