/*
 * A no-argument action that passes its fixed media item to onOpenItem each time it runs.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerMediaItem

private class OpenItemAction(
    private val onOpenItem: (MediaServerMediaItem) -> Unit,
    private val item: MediaServerMediaItem,
) : () -> Unit {
    override fun invoke() {
        onOpenItem(item)
    }
}
