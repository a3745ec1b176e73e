/*
 * Fetches series for an id directly from XtreamSeriesClient.
 */
package uk.co.belvalin.data.iptv

suspend fun XtreamContentRepository.fallbackSeries(
    session: XtreamSession,
    id: String,
): Result<List<XtreamSeries>> = XtreamSeriesClient.getSeries(session, id)
