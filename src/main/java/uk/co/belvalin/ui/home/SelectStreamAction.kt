/*
 * A no-argument callback that passes its fixed channel to the given onSelect function.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamStream

internal class SelectStreamAction(
    private val onSelect: (XtreamStream) -> Unit,
    private val channel: XtreamStream,
) : () -> Unit { override fun invoke() = onSelect(channel) }
