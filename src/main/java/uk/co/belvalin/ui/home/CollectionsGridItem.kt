/*
 * Draws the collection card for one grid cell, giving it the session, an optional focus requester
 * and an open callback bound to that collection.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.MediaServerCollection
import uk.co.belvalin.data.iptv.MediaServerSession

internal class CollectionsGridItem(
    private val items: List<MediaServerCollection>,
    private val session: MediaServerSession,
    private val collections: List<MediaServerCollection>,
    private val firstFocus: FocusRequester?,
    private val onOpenCollection: (MediaServerCollection) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must lie within items, or this lookup throws.
        val collection = items[i]
        // Focus is decided by id against collections rather than items, so only the card whose id
        // equals the first of collections gets firstFocus; first() throws if collections is empty.
        MediaServerCollectionCard(
            session = session,
            collection = collection,
            // Only the first collection takes the initial focus.
            focusRequester = if (collection.id == collections.first().id) firstFocus else null,
            onOpenCollection = { onOpenCollection(collection) },
        )
    }
}
