package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie

// Case-insensitive movie-title filter; a blank query keeps the whole catalogue.
private fun searchMovieCatalogue(catalogue: List<XtreamMovie>, query: String): List<XtreamMovie> =
    if (query.isBlank()) catalogue else catalogue.filter { it.title.contains(query, ignoreCase = true) }
