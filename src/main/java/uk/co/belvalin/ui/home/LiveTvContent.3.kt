package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import uk.co.belvalin.data.iptv.XtreamCategory

/** Top tab strip: All Channels + Favorites only (country shortcuts live in the left rail via [LeftRailCountryButton]). */
@Composable
fun LiveTvFilterTabs(
    filterMode: LiveTvFilterMode,
    countryTabCodes: List<String>,
    onAll: () -> Unit,
    onFavorites: () -> Unit,
    allFocusRequester: FocusRequester,
    contextActions: List<BelvaLinContextAction> = emptyList(),
    modifier: Modifier = Modifier
) {
    BelvaLinFilterTabsRow(
        modifier = modifier,
        maxWidth = 72.dp,
        maxHeight = 40.dp
    ) {
        // With no context actions, the default pair is shown and All Channels holds the focus
        // requester.
        if (contextActions.isEmpty()) {
            MediaTabChip(
                text = "All Channels",
                selected = filterMode == LiveTvFilterMode.ALL,
                onClick = onAll,
                modifier = Modifier.focusRequester(allFocusRequester)
            )
            MediaTabChip(
                text = "Favorites",
                selected = filterMode == LiveTvFilterMode.FAVORITES,
                onClick = onFavorites
            )
        } else {
            contextActions.forEachIndexed { index, action ->
                MediaTabChip(
                    text = action.label,
                    selected = (action.id == "all" && filterMode == LiveTvFilterMode.ALL) ||
                            (action.id == "favorites" && filterMode == LiveTvFilterMode.FAVORITES),
                    onClick = action.onClick,
                    modifier = if (index == 0) Modifier.focusRequester(allFocusRequester) else Modifier
                )
            }
        }
    }
}



@Composable
fun CategoryItem(
    category: XtreamCategory,
    selected: Boolean,
    favourite: Boolean,
    focusRequester: FocusRequester,
    allowFavourite: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    contextActions: List<BelvaLinContextAction> = emptyList()
) {
    // Keyed on category.id so a reused row slot for a different category starts with its menu
    // closed instead of inheriting the previous one's open state.
    var showContextMenu by remember(category.id) { mutableStateOf(false) }
    val actions = if (contextActions.isNotEmpty()) {
        contextActions
    } else {
        // The fallback menu reuses onLongClick for pin toggling, and its label flips with the
        // current favourite state.
        listOf(
            BelvaLinContextAction("open", "Open category", onClick = onClick),
            BelvaLinContextAction(
                id = "favourite",
                label = if (favourite) "Unpin category" else "Pin category",
                onClick = onLongClick
            )
        )
    }
    BelvaLinCategoryRow(
        title = category.name,
        selected = selected,
        onClick = onClick,
        focusRequester = focusRequester,
        favourite = favourite,
        onLongClick = if (allowFavourite || contextActions.isNotEmpty()) {
            { showContextMenu = true }
        } else {
            null
        },
        focusIdentity = category.id
    )
    if (showContextMenu) {
        BelvaLinContextMenu(
            title = category.name,
            actions = actions,
            onDismiss = { showContextMenu = false }
        )
    }
}
