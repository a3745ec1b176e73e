/*
 * Passes the live TV catalogue and an already cleaned query straight to searchLiveTvCatalogue.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

internal suspend fun liveTvCatalogueSearch(
    catalogue: List<XtreamStream>,
    cleanedLiveSearchQuery: String,
): List<XtreamStream> = searchLiveTvCatalogue(catalogue, cleanedLiveSearchQuery)
