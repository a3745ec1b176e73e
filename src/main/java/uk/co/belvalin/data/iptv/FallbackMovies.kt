/*
 * Fetches movies for an id directly from XtreamVodClient.
 */
package uk.co.belvalin.data.iptv

suspend fun XtreamContentRepository.fallbackMovies(
    session: XtreamSession,
    id: String,
): Result<List<XtreamMovie>> = XtreamVodClient.getMovies(session, id)
