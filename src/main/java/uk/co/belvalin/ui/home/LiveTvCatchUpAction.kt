/*
 * Click handler that passes its one stream to the library controller's catch-up callback when
 * invoked.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvCatchUpAction(
    private val library: BelvaLinTvLibraryController,
    private val stream: XtreamStream
) : () -> Unit {
    override fun invoke() {
        library.catchUp.invoke(stream)
    }
}
