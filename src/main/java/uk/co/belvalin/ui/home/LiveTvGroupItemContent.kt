package uk.co.belvalin.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Draws one custom channel group as a category row, with open, edit and reorder actions.
 */
internal class LiveTvGroupItemContent(
    private val items: List<BelvaLinChannelGroup>,
    private val firstCategoryFocus: FocusRequester,
    private val selectLiveTvCategory: (XtreamCategory?) -> Unit,
    private val groupDialogChannel: MutableState<XtreamChannel?>,
    private val groupDialogId: MutableState<String?>,
    private val showGroups: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val customGroups: MutableState<List<BelvaLinChannelGroup>>,
    private val groupStore: BelvaLinChannelGroupStore,
    private val session: XtreamSession,
    private val groupProfileId: String,
    private val selectedCategory: MutableState<XtreamCategory?>,
    private val recentChannels: MutableState<List<XtreamChannel>>,
    private val favourites: MutableState<BelvaLinUserFavourites>,
    private val favouriteFeedback: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 6 hold the item scope's change state; when the caller left them unset, they are
        // filled from the composer's comparison, 4 if changed, 2 if not.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(item)) 4 else 2
        }
        // Bits 48 do the same for the index: 32 if changed, 16 if not.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Mask 147 selects both parameter slots and bit 1; 146 means neither changed and no force,
        // so the row may be skipped.
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) traceEventStart(2039820996, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)")
            val group = items[index]
            composer.startReplaceGroup(670248682)
            sourceInformation(composer, "CN(index,group)*1723@43551L62,1723@43615L2,1725@43748L62,1726@43888L74,1727@44062L346,1730@44533L345,1721@43289L1620:LiveTvContent.kt#wmjq0q")
            // Groups are shown through the category row, so the group's id and name stand in as a
            // category.
            val category = XtreamCategory(group.id, group.name)
            // Initial focus lands on the first group only when no recent or favourite channels are
            // listed above it.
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
                onSelect = { selectLiveTvCategory(XtreamCategory(group.id, group.name)) },
                onToggleFavourite = {},
                contextActions = listOf(
                    BelvaLinContextAction("open", "Open group", onClick = {
                        selectLiveTvCategory(XtreamCategory(group.id, group.name))
                    }),
                    BelvaLinContextAction("edit", "Edit group", onClick = {
                        groupDialogChannel.value = null
                        groupDialogId.value = group.id
                        showGroups.value = true
                    }),
                    BelvaLinContextAction(
                        id = "up",
                        label = "Move group up",
                        enabled = index > 0,
                        onClick = {
                            coroutineScope.launch {
                                // Direction -1 moves the group one place earlier; the store
                                // returns the new order, or null when nothing changed.
                                val updated = groupStore.moveGroup(
                                    session = session,
                                    profileId = groupProfileId,
                                    groupId = group.id,
                                    direction = -1
                                )
                                // Only a non-null result replaces the list, so a failed move
                                // leaves the shown order as it was.
                                if (updated != null) customGroups.value = updated
                            }
                        }
                    ),
                    BelvaLinContextAction(
                        id = "down",
                        label = "Move group down",
                        enabled = index < customGroups.value.lastIndex,
                        onClick = {
                            coroutineScope.launch {
                                // Direction 1 moves one place later; the last group has this
                                // action disabled by the lastIndex check.
                                val updated = groupStore.moveGroup(
                                    session = session,
                                    profileId = groupProfileId,
                                    groupId = group.id,
                                    direction = 1
                                )
                                if (updated != null) customGroups.value = updated
                            }
                        }
                    )
                )
            )
            // Must pair with startReplaceGroup above, or the composer's group stack is left
            // unbalanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Reuses the previous output when neither parameter changed.
            composer.skipToGroupEnd()
        }
    }
}
