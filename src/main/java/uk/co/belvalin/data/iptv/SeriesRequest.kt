/*
 * Fetches fresh Xtream series when a session exists and series are allowed, else succeeds with an
 * empty list.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

internal suspend fun seriesRequest(
    iptv: XtreamSession?,
    seriesAllowed: Boolean,
    context: Context,
): Result<List<XtreamSeries>> {
    return if (iptv != null && seriesAllowed) {
        XtreamContentRepository.getFreshSeries(context, iptv)
    } else {
        Result.success(emptyList())
    }
}
