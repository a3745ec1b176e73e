/*
 * Draws the library card for one grid cell, and opening it writes that library into the shared
 * selectedLibrary state, so every reader of that state sees the choice.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.MediaServerLibrary
import uk.co.belvalin.data.iptv.MediaServerSession

internal class ContentGridItem(
    private val items: List<MediaServerLibrary>,
    private val session: MediaServerSession,
    private val visibleLibraries: List<MediaServerLibrary>,
    private val firstLibraryFocus: FocusRequester?,
    private val selectedLibrary: MutableState<MediaServerLibrary?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // The index must lie within items, or this lookup throws.
        val library = items[i]
        // Focus is decided by id against visibleLibraries rather than items, so only the card that
        // matches its first entry gets firstLibraryFocus; first() throws if visibleLibraries is
        // empty.
        MediaServerLibraryCard(
            session = session,
            library = library,
            // Only the first visible library takes the initial focus.
            focusRequester = if (library.id == visibleLibraries.first().id) firstLibraryFocus else null,
            onOpenLibrary = { selectedLibrary.value = library },
        )
    }
}
