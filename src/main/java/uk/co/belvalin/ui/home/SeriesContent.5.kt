package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesDetails

// Focus-aware series details screen content: it remembers the season list, focus requesters and
// the last focused season, and runs the effect that moves focus to the first season.
@Composable
private fun SeriesDetailsScreenFocusContent(
    series: XtreamSeries,
    details: XtreamSeriesDetails?,
    selectedSeasonNumber: Int,
    episodeProgressById: Map<String, BelvaLinSeriesPlaybackEntry>,
    favourite: Boolean,
    watched: Boolean,
    loading: Boolean,
    error: String?,
    onSelectSeason: (Int) -> Unit,
    onToggleWatched: () -> Unit,
    onToggleEpisodeWatched: (XtreamEpisode) -> Unit,
    onToggleFavourite: () -> Unit,
    onPlayEpisode: (XtreamEpisode) -> Unit,
    onBack: () -> Unit,
    backText: String = "Back to Series"
) {
    val coroutineScope = rememberCoroutineScope()
    val seasonListState = rememberLazyListState()
    val backFocus = remember(series.id) { FocusRequester() }
    val seasons = details?.seasons.orEmpty().map { it.number }
    // Keyed on the season numbers as well as the series, so a new requester map is built whenever
    // the season list changes; every listed season then has a requester, and a season number that
    // appears twice maps to a single one.
    val seasonFocus = remember(series.id, seasons) { seasons.associateWith { FocusRequester() } }
    // Reset only when the series changes, so it survives a change of selected season.
    var lastFocusedSeasonNumber by remember(series.id) { mutableIntStateOf(selectedSeasonNumber) }
    // Falls back to the first season when the selected number is not among the seasons, for
    // example 0 before details arrive.
    val selectedSeason = details?.seasons?.firstOrNull { it.number == selectedSeasonNumber }
        ?: details?.seasons?.firstOrNull()

    // When the details change, scroll the season list to the top and focus the first season.
    LaunchedEffect(details?.id) {
        // Nothing happens when details are null or have no seasons, so focus and the remembered
        // season stay as they are.
        val first = details?.seasons?.firstOrNull()?.number ?: return@LaunchedEffect
        lastFocusedSeasonNumber = first
        // Scrolls before the focus request so the first season's item is laid out and its
        // requester can take focus.
        seasonListState.scrollToItem(0)
        seasonFocus[first]?.let { requestBelvaLinFocusAfterComposition(it) }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // The UI scale comes from the measured bounds and is recomputed when they change.
        val ui = belvaLinTvUiScale(maxWidth = maxWidth, maxHeight = maxHeight)

        seriesDetailsFocusBody(details, error, series, selectedSeason, episodeProgressById, onPlayEpisode, onToggleEpisodeWatched, loading, backText, backFocus, seasonFocus, lastFocusedSeasonNumber, selectedSeasonNumber, seasons, onBack, watched, onToggleWatched, favourite, onToggleFavourite, seasonListState, coroutineScope, onSelectSeason, ui)
    }
}
