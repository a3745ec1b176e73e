/*
 * Builds one row of the live TV channel list. It takes the stream at the given index, works out
 * whether it is previewed and a favourite, builds its context menu, finds the programme on air now
 * and passes all of it to ChannelItem. Selection, favourites, guide data and the clock come from
 * MutableState holders shared with the screen, so the row recomposes when one is replaced. Each
 * click handler is built inside remember, keyed on its inputs, so the same handler is reused until
 * an input changes.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * Holds the shown list plus the shared state and callbacks a row needs, so one instance can serve
 * every row, chosen by index.
 */
class LiveTvChannelItemContent(
    private val items: List<XtreamStream>,
    private val onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    private val displayedChannels: List<XtreamStream>,
    private val tvLibrary: BelvaLinTvLibraryController?,
    private val groupDialogChannel: MutableState<XtreamStream?>,
    private val groupDialogId: MutableState<String?>,
    private val showGroups: MutableState<Boolean>,
    private val selectedChannelFocus: FocusRequester,
    private val previewStream: MutableState<XtreamStream?>,
    private val coroutineScope: CoroutineScope,
    private val favourites: MutableState<BelvaLinFavourites>,
    private val favouriteStore: BelvaLinFavouriteStore,
    private val session: XtreamSession,
    private val selectedCategory: MutableState<XtreamCategory?>,
    private val channels: MutableState<List<XtreamStream>>,
    private val categories: MutableState<List<XtreamCategory>>,
    private val channelGuideProgrammes: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    private val nowEpochSeconds: MutableLongState,
    private val favouriteFeedback: MutableState<String?>
) {
    /**
     * The index is zero-based into items and must be in range, or the lookup throws.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val stream = items[index]
        // Selection is matched by stream id rather than object identity.
        val isSelected = previewStream.value?.id == stream.id
        val isFavourite = favourites.value.isChannelFavourite(stream.id)
        // listOfNotNull drops catch-up when there is no library controller or tvArchiveDays is 0,
        // leaving play then group; otherwise catch-up sits between them.
        val contextActions = listOfNotNull(
            BelvaLinContextAction(
                "play",
                "Watch channel",
                onClick = remember(onPlayStream, stream, displayedChannels) {
                    LiveTvStreamPlayAction(onPlayStream, stream, displayedChannels)
                }
            ),
            tvLibrary?.takeIf { stream.tvArchiveDays != 0 }?.let { controller ->
                BelvaLinContextAction("catch-up", "Catch-up",
                    onClick = remember(controller, stream) {
                        LiveTvCatchUpAction(controller, stream)
                    })
            },
            BelvaLinContextAction("group", "Add to channel group",
                onClick = remember(groupDialogChannel, stream, groupDialogId, showGroups) {
                    LiveTvGroupDialogOpenAction(stream, groupDialogChannel, groupDialogId, showGroups)
                })
        )
        // Title of the programme airing right now on this channel, if the guide has one.
        val nowTitle = channelGuideProgrammes.value[stream.id]
            ?.firstOrNull { nowEpochSeconds.longValue in it.startEpochSeconds until it.endEpochSeconds }
            ?.title
        // The row gets index + 1, so index 0 is numbered 1, and only the selected row receives the
        // focus requester.
        ChannelItem(
            index + 1,
            stream,
            isSelected,
            isFavourite,
            nowTitle,
            if (isSelected) selectedChannelFocus else null,
            // A second click on the previewed channel starts playback.
            remember(previewStream, stream, onPlayStream, displayedChannels) {
                LiveTvPreviewOrPlayAction(stream, onPlayStream, displayedChannels, previewStream)
            },
            // The toggle runs off the composition; the row repaints once favourites is replaced with
            // the store's result, and a shown favourites list follows it.
            remember(
                coroutineScope, favourites, stream, favouriteStore, session,
                selectedCategory, channels, categories
            ) {
                LiveTvChannelFavouriteClick(
                    coroutineScope, stream, favouriteStore, session, favourites,
                    selectedCategory, channels, categories, favouriteFeedback
                )
            },
            contextActions
        )
    }
}
