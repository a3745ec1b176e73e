/*
 * Offers a series' cached backdrop as a suspend loader. Each call delegates to seriesBackdrop with
 * the held cache, session and show.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession

internal class SeriesBackdropLoader(
    private val session: XtreamSession,
    private val show: XtreamSeries,
    private val cache: BelvaLinHomeBackdropCache,
) : suspend () -> String? {
    override suspend fun invoke(): String? = seriesBackdrop(cache, session, show)
}
