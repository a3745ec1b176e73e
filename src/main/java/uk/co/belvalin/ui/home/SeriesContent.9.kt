package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesDetails

/**
 * Loading view for the series screens that only forwards its text to the shared loading state.
 */
@Composable
private fun SeriesLoading(text: String) {
    BelvaLinLoadingState(text)
}

/**
 * Thin wrapper that runs the details content inside a focus region keyed by series id. Opening a
 * different series gives a new key, so focus does not carry over from the last one.
 */
@Composable
fun SeriesDetailsScreen(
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
    // Focus inside the details screen is remembered per series
    BelvaLinFocusRegion("series-details:${series.id}") {
        // Every argument is passed through unchanged. The inner content gets no values that this
        // wrapper did not receive.
        SeriesDetailsScreenFocusContent(
            series = series,
            details = details,
            selectedSeasonNumber = selectedSeasonNumber,
            episodeProgressById = episodeProgressById,
            favourite = favourite,
            watched = watched,
            loading = loading,
            error = error,
            onSelectSeason = onSelectSeason,
            onToggleWatched = onToggleWatched,
            onToggleEpisodeWatched = onToggleEpisodeWatched,
            onToggleFavourite = onToggleFavourite,
            onPlayEpisode = onPlayEpisode,
            onBack = onBack,
            backText = backText
        )
    }
}

/**
 * Writing a new value to a Compose state makes every reader of that state recompose. Assigning an
 * equal value skips the recompose, because the default policy compares with equals.
 */
private fun setCategoryPreferences(
    state: MutableState<BelvaLinIptvCategoryPreferences>,
    preferences: BelvaLinIptvCategoryPreferences
) {
    state.value = preferences
}

internal fun setFavourites(state: MutableState<List<FavouriteSeries>>, favourites: List<FavouriteSeries>) {
    state.value = favourites
}

/**
 * The index is stored as it is given, with no range check. A caller that passes a negative or
 * past-the-end index must clamp it before it is read.
 */
internal fun setSeasonIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

/**
 * Null clears the selected episode.
 */
private fun setSelectedEpisode(state: MutableState<XtreamEpisode?>, episode: XtreamEpisode?) {
    state.value = episode
}

private fun setEpisodeProgress(
    state: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    progressById: Map<String, BelvaLinSeriesPlaybackEntry>
) {
    state.value = progressById
}

/**
 * Same as the season index: there is no bounds check here, so an empty list with index 0 is left
 * to the reader to handle.
 */
internal fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setCategories(state: MutableState<List<XtreamCategory>>, categories: List<XtreamCategory>) {
    state.value = categories
}

/**
 * Null means no category is selected.
 */
internal fun setSelectedCategory(state: MutableState<XtreamCategory?>, category: XtreamCategory?) {
    state.value = category
}

private fun setSeriesList(state: MutableState<List<XtreamSeries>>, seriesList: List<XtreamSeries>) {
    state.value = seriesList
}

internal fun setSearchQuery(state: MutableState<String>, query: String) {
    state.value = query
}

private fun setFilteredSeries(state: MutableState<List<XtreamSeries>>, seriesList: List<XtreamSeries>) {
    state.value = seriesList
}

private fun setSearchText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun setSort(state: MutableState<BelvaLinCatalogueSort>, sort: BelvaLinCatalogueSort) {
    state.value = sort
}

private fun setFilter(state: MutableState<BelvaLinCatalogueFilter>, filter: BelvaLinCatalogueFilter) {
    state.value = filter
}

private fun setSelectedIds(state: MutableState<Set<String>>, ids: Set<String>) {
    state.value = ids
}

/**
 * The set is replaced as a whole and never changed in place, so readers see a new snapshot value
 * on each call.
 */
internal fun setSelectedIdSet(state: MutableState<Set<String>>, ids: Set<String>) {
    state.value = ids
}

private fun setSelectedKey(state: MutableState<String?>, key: String?) {
    state.value = key
}

internal fun setSelectedSeries(state: MutableState<XtreamSeries?>, series: XtreamSeries?) {
    state.value = series
}

private fun setSelectedDetails(state: MutableState<XtreamSeriesDetails?>, details: XtreamSeriesDetails?) {
    state.value = details
}

private fun setPageIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setTitle(state: MutableState<String>, title: String) {
    state.value = title
}

private fun setSubtitle(state: MutableState<String>, subtitle: String) {
    state.value = subtitle
}

/**
 * Null hides the message. An empty string is still a value and is stored as given.
 */
private fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

internal fun setFocusContentIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}
