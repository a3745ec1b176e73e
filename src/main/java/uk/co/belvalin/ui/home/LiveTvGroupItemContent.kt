/*
 * Draws one custom channel group as a category row with a context menu. The group is wrapped in an
 * XtreamCategory built from its id and name, so selection and the CategoryItem row work the same
 * way as for real categories. Favouriting is switched off, and its toggle is a no-op action. The
 * menu offers open, edit, move up and move down. The move actions are given the coroutine scope,
 * the group store, the session, the profile id, customGroups and favouriteFeedback.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvGroupItemContent(
    private val items: List<BelvaLinChannelGroup>,
    private val firstCategoryFocus: FocusRequester,
    private val selectLiveTvCategory: (XtreamCategory) -> Unit,
    private val groupDialogChannel: MutableState<XtreamStream?>,
    private val groupDialogId: MutableState<String?>,
    private val showGroups: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val customGroups: MutableState<List<BelvaLinChannelGroup>>,
    private val groupStore: BelvaLinChannelGroupStore,
    private val session: XtreamSession,
    private val groupProfileId: String?,
    private val selectedCategory: MutableState<XtreamCategory?>,
    private val recentChannels: MutableState<List<XtreamStream>>,
    private val favourites: MutableState<BelvaLinFavourites>,
    private val favouriteFeedback: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val group = items[index]
        val category = XtreamCategory(group.id, group.name)
        // Unlike category rows, focus here ignores customGroups: row 0 takes firstCategoryFocus
        // whenever recent channels and favourite channels are both empty. The move entries are
        // enabled by position. With three groups, lastIndex is 2, so row 0 has up disabled and row
        // 2 has down disabled. The menu list and its actions are built anew on each recomposition,
        // while onSelect is remembered per group.
        CategoryItem(
            category = category,
            selected = selectedCategory.value?.id == group.id,
            isFavourite = false,
            focusRequester = if (
                recentChannels.value.isEmpty() &&
                favourites.value.channels.isEmpty() &&
                index == 0
            ) firstCategoryFocus else null,
            canFavourite = false,
            onSelect = remember(selectLiveTvCategory, group) { LiveTvGroupCategorySelect(selectLiveTvCategory, group) },
            onToggleFavourite = LiveTvNoOpAction,
            contextActions = listOf(
                BelvaLinContextAction("open", "Open group", onClick = LiveTvGroupCategoryPick(selectLiveTvCategory, group)),
                BelvaLinContextAction("edit", "Edit group", onClick = LiveTvGroupDialogOpen(group, groupDialogChannel, groupDialogId, showGroups)),
                // Direction -1 moves the group one place earlier; the store returns the new order,
                // and a failed move leaves the shown order as it was.
                BelvaLinContextAction(
                    id = "up",
                    label = "Move group up",
                    enabled = index > 0,
                    onClick = LiveTvGroupMoveEarlierAction(
                        coroutineScope, groupStore, session, groupProfileId, group, customGroups, favouriteFeedback
                    )
                ),
                BelvaLinContextAction(
                    id = "down",
                    label = "Move group down",
                    enabled = index < customGroups.value.lastIndex,
                    onClick = LiveTvGroupMoveLaterAction(
                        coroutineScope, groupStore, session, groupProfileId, group, customGroups, favouriteFeedback
                    )
                )
            )
        )
    }
}
