package uk.co.belvalin.ui.home

// Every movie item uses the default (null) content type.
internal fun <T> moviesItemContentType(items: List<T>): (Int) -> Any? =
    { index ->
        items[index]
        null
    }
