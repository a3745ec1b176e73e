/*
 * Click handler that opens a live TV search item, passing its stream along with the full live TV
 * result list.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.XtreamStream

private class OpenLiveTvAction(
    private val onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    private val item: SearchDisplayItem,
    private val results: IptvSearchResults,
) : () -> Unit {
    /**
     * Any item that is not LiveTv fails this cast.
     */
    override fun invoke() = onOpenLiveTv((item as SearchDisplayItem.LiveTv).stream, results.liveTv)
}
