package uk.co.belvalin.ui.home

import android.content.Context
import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.BelvaLinSearchClient
import uk.co.belvalin.data.iptv.XtreamSession

internal suspend fun searchCombined(
    iptvSession: XtreamSession?,
    context: Context,
    query: String,
): Result<IptvSearchResults> {
    // With no IPTV session this succeeds with empty lists. Callers see zero results, not a
    // failure.
    return iptvSession?.let { session ->
        BelvaLinSearchClient.searchIptv(context = context, session = session, query = query)
    } ?: Result.success(
        IptvSearchResults(
            liveTv = emptyList(),
            movies = emptyList(),
            series = emptyList(),
        ),
    )
}
