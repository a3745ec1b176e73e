/*
 * A no-argument action that passes its fixed media item to toggle each time it runs.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.MediaServerMediaItem

private class ToggleItemAction(
    private val toggle: (MediaServerMediaItem) -> Unit,
    private val item: MediaServerMediaItem,
) : () -> Unit {
    override fun invoke() {
        toggle(item)
    }
}
