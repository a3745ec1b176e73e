/*
 * Draws one cell of a lazy playlist grid. It looks up the playlist by index and shows it as a card
 * with a remembered click handler. The first playlist in playlists gets the initial focus
 * requester.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.MediaServerPlaylist
import uk.co.belvalin.data.iptv.MediaServerSession

internal class MediaServerPlaylistGridItem(
    private val items: List<MediaServerPlaylist>,
    private val session: MediaServerSession,
    private val playlists: List<MediaServerPlaylist>,
    private val firstFocus: FocusRequester,
    private val onOpenPlaylist: (MediaServerPlaylist) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val playlist = items[index]
        // playlists.first() needs a non-empty list. Keying remember on the callback and the
        // playlist keeps the click lambda stable across recompositions.
        MediaServerPlaylistCard(
            session = session,
            playlist = playlist,
            initialFocus = if (playlist.id == playlists.first().id) firstFocus else null,
            onClick = remember(onOpenPlaylist, playlist) { { onOpenPlaylist(playlist) } },
        )
    }
}
