/*
 * Draws one cell of a lazy media grid. It looks up the item by the grid's index and builds
 * remembered click and favourite handlers for it. It then shows the item as a media card.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerMediaKind
import uk.co.belvalin.data.iptv.MediaServerSession

internal class MediaServerLibraryGridItem(
    private val items: List<MediaServerMediaItem>,
    private val onToggleFavourite: ((MediaServerMediaItem) -> Unit)?,
    private val landscapeLibrary: Boolean,
    private val displayedItems: List<MediaServerMediaItem>,
    private val firstMediaFocus: FocusRequester,
    private val session: MediaServerSession,
    private val largeFavouriteGrid: Boolean,
    private val onOpenItem: (MediaServerMediaItem) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val item = items[index]
        // The favourite handler exists only when a callback was supplied; otherwise the card gets
        // null. Keying remember on the callback and the item keeps the same lambda across
        // recompositions.
        val onTogglePlaylistFavourite = onToggleFavourite?.let { onFavourite -> remember(onFavourite, item) { { onFavourite(item) } } }
        // Videos are landscape even when the library is not. Only the item whose id matches the
        // first displayed item gets the initial focus requester, and first() needs displayedItems
        // to be non-empty.
        MediaServerMediaCard(
            session = session,
            item = item,
            landscape = landscapeLibrary || item.kind == MediaServerMediaKind.VIDEO,
            largeCaption = largeFavouriteGrid,
            initialFocusRequester = if (item.id == displayedItems.first().id) firstMediaFocus else null,
            onClick = remember(onOpenItem, item) { { onOpenItem(item) } },
            onToggleFavourite = onTogglePlaylistFavourite,
        )
    }
}
