package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie

// Case-insensitive movie-title filter; a blank query keeps the whole catalogue.
internal fun searchMovieCatalogue(catalogue: List<XtreamMovie>, query: String): List<XtreamMovie> =
    if (query.isBlank()) catalogue else catalogue.filter { it.name.contains(query, ignoreCase = true) }
