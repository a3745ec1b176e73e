package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSeason
import uk.co.belvalin.data.iptv.MediaServerSession

// This part holds the state accessors for the series picker, the season row and episode grid builders,
// and the season button. It uses these members declared elsewhere in the file:
// private fun seriesPickerSetSelectedId(state: MutableState<String>, s: String)

private fun seriesPickerSeasons(
    state: MutableState<List<MediaServerSeason>>,
): List<MediaServerSeason> = state.value

private fun seriesPickerSelectedId(
    state: MutableState<String>,
): String = state.value

internal fun seriesPickerEpisodes(
    state: MutableState<List<MediaServerEpisode>>,
): List<MediaServerEpisode> = state.value

private fun seriesPickerFocusedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSeriesPickerFocusedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun seriesPickerExpandedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setSeriesPickerExpandedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun seriesPickerQuery(state: MutableState<String>): String = state.value

/**
 * Runs the action at once, on the calling thread.
 */
internal fun runSeriesPickerAction(action: () -> Unit) {
    action()
}

internal fun LazyListScope.seriesPickerSeasonItems(
    seasonsState: MutableState<List<MediaServerSeason>>,
    selectedIdState: MutableState<String>,
) {
    // The count is taken when the list content is built, and each item reads the current list at
    // its index.
    items(
        count = seriesPickerSeasons(seasonsState).size,
    ) { index ->
        val season = seriesPickerSeasons(seasonsState)[index]
        // Reading the selected id here means a new selection recomposes every visible season
        // button.
        val selected = season.id == seriesPickerSelectedId(selectedIdState)
        // Keyed on the state holder and the season, so the click lambda survives recomposition and
        // is rebuilt only when the season at this slot changes.
        val onClick = remember(selectedIdState, season) {
            {
                seriesPickerSetSelectedId(selectedIdState, season.id)
                // Ends in Unit so the lambda's type matches the button's onClick: () -> Unit.
                Unit
            }
        }
        MediaServerContinueWatchingSeasonButton(
            season = season,
            selected = selected,
            onClick = onClick,
        )
    }
}

internal fun LazyGridScope.seriesPickerEpisodeItems(
    episodesState: MutableState<List<MediaServerEpisode>>,
    session: MediaServerSession,
    item: MediaServerResumeItem,
    onPlay: (MediaServerPlayerLaunch, String, Long?) -> Unit,
) {
    // The list is read once when the grid content is built. Episode ids serve as item keys, so
    // duplicate ids make the lazy grid throw.
    val episodes = seriesPickerEpisodes(episodesState)
    itemsIndexed(
        items = episodes,
        key = { _, episode -> episode.id },
    ) { index, episode ->
        SeriesPickerEpisodeCell(
            index = index,
            episode = episode,
            session = session,
            item = item,
            onPlay = onPlay,
            episodesState = episodesState,
        )
    }
}

@Composable
private fun MediaServerContinueWatchingSeasonButton(
    season: MediaServerSeason,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Each button keeps its own focus flag, updated by onFocusChanged. The flag drives the border
    // and the text color.
    val focused = remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .belvaLinRememberFocus("season:${season.id}")
            .onFocusChanged { state ->
                setSeasonButtonFocused(focused, state.isFocused)
            }
            .clip(BelvaLinShapes.card)
            .background(
                if (selected) BelvaLinThemedColor(0xFF355B79) else BelvaLinThemedColor(0xAA1A2631),
            )
            .border(
                width = 1.dp,
                color = when {
                    // Focus outranks selection, so a focused button shows the focus border even
                    // when selected.
                    seasonButtonFocusedValue(focused) -> BelvaLinThemedColor(0xFFD4EDFF)
                    selected -> BelvaLinThemedColor(0xFF80BCE9)
                    else -> BelvaLinThemedColor(0xFF415262)
                },
                shape = BelvaLinShapes.card,
            )
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null or blank name falls back to the season's index, e.g. "Season 2".
        Text(
            text = season.name?.takeIf { it.isNotBlank() } ?: "Season ${season.indexNumber}",
            color = if (seasonButtonFocusedValue(focused) || selected) {
                Color.White
            } else {
                BelvaLinThemedColor(0xFFB4C0CA)
            },
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

private fun seasonButtonFocusedValue(focused: MutableState<Boolean>): Boolean =
    focused.value

private fun setSeasonButtonFocused(focused: MutableState<Boolean>, value: Boolean) {
    focused.value = value
}
