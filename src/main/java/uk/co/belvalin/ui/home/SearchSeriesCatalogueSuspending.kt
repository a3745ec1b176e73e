package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamSeries

/** Runs the series catalogue search from a coroutine. */
internal suspend fun searchSeriesCatalogueSuspending(catalogue: List<XtreamSeries>, query: String): List<XtreamSeries> =
    searchSeriesCatalogue(catalogue, query)
