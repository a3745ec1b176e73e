/*
 * Builds the TV series section: a catalogue of categories with a searchable poster grid, a details
 * screen with a season row and an episode rail, and a player for the chosen episode. SeriesContent
 * holds all screen state in Compose state, and most of it resets when the session changes.
 * Launched effects first load favourites, watched ids and category preferences from the local
 * stores, then categories and series from the Xtream repository, and then details and progress for
 * the selected series. Each composition picks one screen from top to bottom: no session, an open
 * series (with the player over it while an episode plays), a category error, the first-load
 * placeholder, or the catalogue. Refresh counters are bumped after playback and toggles so the
 * progress and watched effects reload from the stores. The helper functions after SeriesContent
 * take MutableState holders rather than values, so they can write the state directly.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeason
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesClient
import uk.co.belvalin.data.iptv.XtreamSeriesDetails
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences

/**
 * Id of the synthetic "All Series" entry, taken from the repository constant so it matches the id
 * the repository accepts. It is also used to drop any provider category with the same id, so the
 * entry is listed only once.
 */
private const val ALL_SERIES_CATEGORY_ID = XtreamContentRepository.ALL_SERIES_CATEGORY_ID
/**
 * Id of the synthetic favourites category. No request is sent for it: the series effect builds
 * that grid from the stored favourites and returns before any repository call.
 */
private const val FAVOURITE_SERIES_CATEGORY_ID = "__belvalin_favourite_series__"

// Series library screen: loads categories, series, favourites and watch progress,
// and shows the catalogue, the details of a selected series and its player.
@Composable
fun SeriesContent(
    session: XtreamSession?,
    initialSeries: XtreamSeries? = null,
    onInitialSeriesConsumed: () -> Unit = {},
    onInitialSeriesBack: (() -> Unit)? = null,
    initialBackText: String? = null,
    initialResumeEpisode: BelvaLinSeriesPlaybackEntry? = null,
    onInitialResumeEpisodeConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stores are created once for this composable, from the application context rather than
    // the activity. They have no key, so a session change reuses the same store objects and passes
    // the new session to each call instead.
    val playbackStore = remember { BelvaLinSeriesPlaybackStore(context.applicationContext) }
    val favouriteStore = remember { BelvaLinSeriesFavouriteStore(context.applicationContext) }
    val watchedStore = remember { BelvaLinWatchedStore(context.applicationContext) }
    val categoryStore = remember { BelvaLinIptvCategoryStore(context.applicationContext) }
    // Loaded during composition so the first frame already shows the saved category preferences
    // for this session. With no session, default preferences are used. The session effect loads
    // them again and writes them back, so both paths must read the same SERIES section.
    var preferences by remember(session) {
        mutableStateOf(
            session?.let { categoryStore.load(it, BelvaLinIptvCategorySection.SERIES) }
                ?: BelvaLinIptvCategoryPreferences()
        )
    }
    // The two synthetic categories are remembered so that their instances stay the same across
    // recompositions. The selection and the list both use these same instances.
    val favouriteCategory = remember {
        XtreamCategory(FAVOURITE_SERIES_CATEGORY_ID, "Favourite Series")
    }
    val allSeriesCategory = remember {
        XtreamCategory(ALL_SERIES_CATEGORY_ID, "All Series")
    }
    var favourites by remember(session) { mutableStateOf(emptyList<FavouriteSeries>()) }
    // Starts at 0, and the favourites reload effect ignores 0. The first favourites load therefore
    // happens only in the session effect, and each toggle increments the key to ask for a fresh
    // read.
    var favouriteRefreshKey by remember { mutableIntStateOf(0) }
    var playingEpisode by remember { mutableStateOf<XtreamEpisode?>(null) }
    var playerStartPositionState by remember { mutableStateOf(0L) }
    // Kept as a state holder, not only as a delegated var, because toggleEpisodeWatched receives
    // the holder and writes the updated map from a coroutine. Keyed on the session, so switching
    // accounts starts with an empty map.
    val episodeProgressState = remember(session) { mutableStateOf(emptyMap<String, BelvaLinSeriesPlaybackEntry>()) }
    var episodeProgress by episodeProgressState
    // The holder goes to toggleSeriesWatched and toggleEpisodeWatched so they can bump it. Both
    // the in-progress effect and the per-series progress effect are keyed on it, so one bump
    // reloads both from the playback store.
    val seriesRefreshKeyState = remember { mutableIntStateOf(0) }
    var seriesRefreshKey by seriesRefreshKeyState
    var categories by remember(session) { mutableStateOf(emptyList<XtreamCategory>()) }
    var selectedCategory by remember(session) { mutableStateOf<XtreamCategory?>(null) }
    var allSeries by remember(session) { mutableStateOf(emptyList<XtreamSeries>()) }
    var searchQuery by remember(session) { mutableStateOf("") }
    var seriesSearchResults by remember(session) { mutableStateOf(emptyList<XtreamSeries>()) }
    var seriesSearchLoading by remember(session) { mutableStateOf(false) }
    var seriesSearchError by remember(session) { mutableStateOf<String?>(null) }
    // rememberSaveable keeps the sort and filter across activity recreation. The session key
    // resets them to DEFAULT and ALL when the account changes.
    var seriesSort by rememberSaveable(session) { mutableStateOf(BelvaLinCatalogueSort.DEFAULT) }
    var seriesFilter by rememberSaveable(session) { mutableStateOf(BelvaLinCatalogueFilter.ALL) }
    var sortDialogShown by remember { mutableStateOf(false) }
    var filterDialogShown by remember { mutableStateOf(false) }
    var inProgressSeriesIds by remember(session) { mutableStateOf(emptySet<String>()) }
    // A holder for the same reason as the progress map: toggleSeriesWatched writes the updated set
    // directly. The watched sync effect and the session effect also assign it.
    val watchedSeriesIdsState = remember(session) { mutableStateOf(emptySet<String>()) }
    var watchedSeriesIds by watchedSeriesIdsState
    var progressLoadedSeriesId by remember(session) { mutableStateOf<String?>(null) }
    // The open series, its details and its selected season are remembered without a session key,
    // so a session change alone does not close an open details screen. The details effect reloads
    // for the new session. A season number of -1 means no season is chosen yet.
    var selectedSeries by remember { mutableStateOf<XtreamSeries?>(null) }
    var seriesDetails by remember { mutableStateOf<XtreamSeriesDetails?>(null) }
    var selectedSeasonNumber by remember { mutableIntStateOf(-1) }
    var categoriesLoading by remember(session) { mutableStateOf(false) }
    var seriesLoading by remember { mutableStateOf(false) }
    // Holds back the catalogue UI until the first series list for the selected category has
    // loaded, or until loading categories has failed. Until then the "Preparing series library"
    // placeholder is shown.
    var initialCatalogueReady by remember(session) { mutableStateOf(false) }
    var showSeriesLoadingState by remember(session) { mutableStateOf(false) }
    var detailsLoading by remember { mutableStateOf(false) }
    var categoryError by remember { mutableStateOf<String?>(null) }
    var seriesError by remember { mutableStateOf<String?>(null) }
    var detailsError by remember { mutableStateOf<String?>(null) }
    var openedFromAnotherSection by remember { mutableStateOf(false) }
    var playerOpenedFromResume by remember { mutableStateOf(false) }
    val firstCategoryFocus = remember { FocusRequester() }

    // Recomputed only when the provider categories or the stored preferences change. The
    // preference rules are applied before the synthetic entries are added, so they never affect
    // those entries.
    val displaySeriesCategories = remember(categories, preferences) {
        applyBelvaLinIptvCategoryPreferences(categories, preferences)
    }

    // Order: favourites first, and only when at least one is saved, then All Series, then the
    // provider's categories without any that reuse the all-series id. Example: no favourites and
    // provider [All(id=ALL), Drama, Comedy] gives [All Series, Drama, Comedy].
    val displayCategoriesList = remember(displaySeriesCategories, favourites) {
        buildList {
            if (favourites.isNotEmpty()) add(favouriteCategory)
            add(allSeriesCategory)
            addAll(displaySeriesCategories.filter { it.id != ALL_SERIES_CATEGORY_ID })
        }
    }

    // Search runs only when the trimmed query has two or more characters, but hasSearchText tests
    // the untrimmed text. Example: "a" gives hasSearchText true and searchActive false, so the
    // grid still shows the category and an empty result reads "No series match your search". " b "
    // trims to "b" and stays inactive.
    val searchQueryCurrent = searchQuery.trim()
    val searchBlank = searchQuery.isBlank()
    val hasSearchText = !searchBlank
    val searchActive = searchQueryCurrent.length >= 2
    val favouriteIds = remember(favourites) { favourites.map { it.id }.toSet() }

    // An active search replaces the whole source with results from the full library, not only the
    // selected category. The sort and filter then apply to those results.
    val sourceSeries = if (searchActive) seriesSearchResults else allSeries
    val catalogueUnchanged = seriesSort == BelvaLinCatalogueSort.DEFAULT &&
        seriesFilter == BelvaLinCatalogueFilter.ALL

    // The key array makes the result recompute when sort, filter, favourites, in-progress ids or
    // watched ids change. It also recomputes when the source list changes. catalogueUnchanged
    // tells the helper when the default sort and the ALL filter are both in effect.
    val catalogueResult = rememberBelvaLinCatalogueResult(
        sourceSeries,
        catalogueUnchanged,
        arrayOf(seriesSort, seriesFilter, favouriteIds, inProgressSeriesIds, watchedSeriesIds)
    ) {
        val filtered = when (seriesFilter) {
            BelvaLinCatalogueFilter.FAVOURITES -> sourceSeries.filter { it.id in favouriteIds }
            // IN_PROGRESS leaves out series already marked watched, even if they still have
            // continue-watching entries. Example: a series in both sets appears under WATCHED but
            // not under IN_PROGRESS.
            BelvaLinCatalogueFilter.IN_PROGRESS ->
                sourceSeries.filter { it.id in inProgressSeriesIds && it.id !in watchedSeriesIds }
            BelvaLinCatalogueFilter.WATCHED -> sourceSeries.filter { it.id in watchedSeriesIds }
            else -> sourceSeries
        }
        // The pre-filtered list goes to applySeriesCatalogueTools along with the same sort, filter
        // and id sets, which produce the final visible order.
        applySeriesCatalogueTools(filtered, seriesSort, seriesFilter, favouriteIds, inProgressSeriesIds, watchedSeriesIds)
    }
    val visibleItems = catalogueResult.items

    // Restarts on every change of the trimmed query. LaunchedEffect cancels the previous run, so
    // results for an older query cannot overwrite newer ones. Leaving the two-character threshold
    // clears results, loading and error at once.
    LaunchedEffect(session, searchQueryCurrent) {
        if (!searchActive) {
            seriesSearchResults = emptyList()
            seriesSearchLoading = false
            seriesSearchError = null
            return@LaunchedEffect
        }
        val activeSession = session ?: return@LaunchedEffect

        seriesSearchLoading = true
        seriesSearchError = null
        // Each search fetches the full series list and matches on Dispatchers.Default, so matching
        // a large library does not block the main thread. On failure the results are emptied and
        // the message is shown instead.
        XtreamContentRepository.getAllSeries(context, activeSession)
            .onSuccess { series ->
                seriesSearchResults = withContext(Dispatchers.Default) {
                    searchSeriesCatalogueSuspending(series, searchQueryCurrent)
                }
            }
            .onFailure { error ->
                seriesSearchResults = emptyList()
                seriesSearchError = error.message ?: "Unable to search the series library."
            }
        // Runs after either branch. If a newer query cancels this run, this line is skipped and
        // the newer run sets the loading flag itself.
        seriesSearchLoading = false
    }

    // Back clears the search only on the catalogue, and only while it has text. With details or
    // the player open, the handlers below deal with back instead.
    BackHandler(enabled = selectedSeries == null && playingEpisode == null && !searchBlank) {
        searchQuery = ""
    }

    // Keyed on the id, so passing the same series again does not reopen it. It opens the details
    // and marks them as opened from another section. If the resume entry belongs to this series,
    // it rebuilds an episode from the entry, leaving the fields the entry does not hold as null,
    // and starts the player at the saved position.
    LaunchedEffect(initialSeries?.id) {
        val series = initialSeries ?: return@LaunchedEffect
        selectedSeries = series
        openedFromAnotherSection = true
        initialResumeEpisode?.takeIf { it.seriesId == series.id }?.let { entry ->
            playerStartPositionState = entry.positionMs
            // Set here, but the details effect resets it to -1 and then chooses the playing
            // episode's season from the loaded details. The value that ends up selected is the one
            // chosen there.
            selectedSeasonNumber = entry.seasonNumber
            playingEpisode = XtreamEpisode(
                entry.episodeId,
                entry.episodeTitle,
                entry.episodeNumber,
                entry.seasonNumber,
                entry.containerExtension,
                entry.imageUrl,
                null,
                null,
                null,
                null
            )
            playerOpenedFromResume = true
        }
        // Both callbacks run whether or not a resume entry matched, so the caller can clear its
        // pending series and episode every time.
        onInitialResumeEpisodeConsumed()
        onInitialSeriesConsumed()
    }

    // Back on the details screen, with no player open, resets the same fields as the screen's back
    // action further down; keep the two lists the same. The origin flag is read before it is
    // cleared, so the caller is told to go back only when the series came from another section.
    BackHandler(enabled = selectedSeries != null && playingEpisode == null) {
        val returnToPreviousSection = openedFromAnotherSection
        selectedSeries = null
        seriesDetails = null
        selectedSeasonNumber = -1
        episodeProgress = emptyMap()
        progressLoadedSeriesId = null
        detailsError = null
        openedFromAnotherSection = false
        if (returnToPreviousSection) onInitialSeriesBack?.invoke()
    }

    // Loads the stored favourites, watched ids and preferences before the network call, so the
    // category choice right after it can depend on favourites. On success it selects the
    // favourites category if any are saved and All Series otherwise; that selection starts the
    // series effect, which marks the catalogue ready.
    LaunchedEffect(session) {
        val activeSession = session ?: return@LaunchedEffect
        categoriesLoading = true
        initialCatalogueReady = false
        categoryError = null
        val loadedFavourites = favouriteStore.loadFavouriteSeries(activeSession)
        val loadedWatched = watchedStore.loadWatchedSeriesIds(activeSession)
        val loadedSeriesPreferences = categoryStore.load(activeSession, BelvaLinIptvCategorySection.SERIES)
        favourites = loadedFavourites
        watchedSeriesIds = loadedWatched
        preferences = loadedSeriesPreferences
        XtreamContentRepository.getSeriesCategories(context, activeSession)
            .onSuccess { categoriesLoaded ->
                categories = categoriesLoaded
                selectedCategory = if (loadedFavourites.isEmpty()) allSeriesCategory else favouriteCategory
                if (selectedCategory == null) initialCatalogueReady = true
            }
            .onFailure { error ->
                categoryError = error.message ?: "Unable to load series categories."
                // On failure nothing is selected, so no series load follows. Setting ready here
                // leaves the error message as the only screen state left to show.
                initialCatalogueReady = true
            }
        categoriesLoading = false
    }

    // Reloads favourites after each toggle bump. The 0 check skips the first run, because the
    // session effect has already loaded them.
    LaunchedEffect(session, favouriteRefreshKey) {
        val activeSession = session ?: return@LaunchedEffect
        if (favouriteRefreshKey == 0) return@LaunchedEffect
        favourites = favouriteStore.loadFavouriteSeries(activeSession)
    }

    // Keeps the favourites category consistent with the stored list. Removing the last favourite
    // while viewing it moves the selection to All Series. Otherwise the grid is rebuilt from the
    // new list, so removals appear without a network call.
    LaunchedEffect(favourites, selectedCategory?.id) {
        if (selectedCategory?.id == FAVOURITE_SERIES_CATEGORY_ID) {
            val series = favourites
            if (series.isEmpty()) {
                selectedCategory = allSeriesCategory
            } else {
                allSeries = series.map { favourite -> favourite.toXtreamSeries() }
            }
        }
    }

    // Keyed on the category id, so selecting the category already shown does not reload it. When a
    // load fails, the previous series list stays in state, but the catalogue shows the load error
    // in its place.
    LaunchedEffect(session, selectedCategory?.id) {
        val activeSession = session ?: return@LaunchedEffect
        val category = selectedCategory ?: return@LaunchedEffect
        if (category.id == FAVOURITE_SERIES_CATEGORY_ID) {
            allSeries = favourites.map { favourite -> favourite.toXtreamSeries() }
            seriesLoading = false
            seriesError = null
            initialCatalogueReady = true
            return@LaunchedEffect
        }

        seriesLoading = true
        seriesError = null
        XtreamContentRepository.getSeries(context, activeSession, category.id)
            .onSuccess { series -> allSeries = series }
            .onFailure { error -> seriesError = error.message ?: "Unable to load series." }
        seriesLoading = false
        initialCatalogueReady = true
    }

    // Only show the loading state when a category load takes noticeably long.
    LaunchedEffect(seriesLoading, selectedCategory?.id) {
        showSeriesLoadingState = false
        // The spinner is skipped during the first load, which the full-screen placeholder already
        // covers. The effect restarts whenever seriesLoading changes, which cancels the delay.
        // Example: a load that finishes after 90 ms never shows the spinner, while one that takes
        // 300 ms shows it from 140 ms.
        if (!seriesLoading || !initialCatalogueReady) return@LaunchedEffect
        delay(140L)
        if (seriesLoading) showSeriesLoadingState = true
    }

    // Clears the previous details and season before fetching, so the details screen never shows
    // seasons that belong to another series. Season choice: the playing episode's season if the
    // details contain it, else the first season, else -1. Example: a resumed episode in season 3
    // with seasons [1,2,3] selects 3; if season 3 is missing, season 1 is selected.
    LaunchedEffect(session, selectedSeries?.id) {
        val activeSession = session ?: return@LaunchedEffect
        val series = selectedSeries ?: return@LaunchedEffect
        detailsLoading = true
        detailsError = null
        seriesDetails = null
        selectedSeasonNumber = -1
        XtreamSeriesClient.getSeriesDetails(activeSession, series)
            .onSuccess { details ->
                seriesDetails = details
                val lastWatchedSeason = playingEpisode?.seasonNumber
                selectedSeasonNumber = details.seasons.firstOrNull { it.number == lastWatchedSeason }?.number
                    ?: details.seasons.firstOrNull()?.number
                    ?: -1
            }
            .onFailure { error -> detailsError = error.message ?: "Unable to load series information." }
        detailsLoading = false
    }

    // Rebuilds the in-progress set from the series ids of the continue-watching entries, and
    // reloads the watched ids on every refresh bump. Without a session the in-progress set is
    // emptied.
    LaunchedEffect(session, seriesRefreshKey) {
        val currentSession = session ?: run {
            inProgressSeriesIds = emptySet()
            return@LaunchedEffect
        }
        inProgressSeriesIds = playbackStore.loadContinueWatchingEpisodes(currentSession)
            .map { it.seriesId }
            .toSet()
        watchedSeriesIds = watchedStore.loadWatchedSeriesIds(currentSession)
    }

    // Maps the open series' playback entries by episode id. progressLoadedSeriesId records which
    // series the map belongs to, so the watched sync does not compare a newly opened series
    // against the previous series' map.
    LaunchedEffect(session, selectedSeries?.id, seriesRefreshKey) {
        val series = selectedSeries
        if (session == null || series == null) {
            episodeProgress = emptyMap()
            progressLoadedSeriesId = null
            return@LaunchedEffect
        }
        episodeProgress = playbackStore.loadSeriesProgress(session, series.id)
            .associateBy { it.episodeId }
        progressLoadedSeriesId = series.id
    }

    // Keeps the series watched flag in step with the progress of all its episodes.
    LaunchedEffect(session, selectedSeries?.id, seriesDetails, episodeProgress, progressLoadedSeriesId) {
        val activeSession = session ?: return@LaunchedEffect
        val series = selectedSeries ?: return@LaunchedEffect
        val details = seriesDetails ?: return@LaunchedEffect
        // Skipped until both the details and this series' progress are loaded. Running earlier
        // would mark the series unwatched from an empty map.
        if (progressLoadedSeriesId != series.id) return@LaunchedEffect
        val episodes = details.seasons.flatMap { it.episodes }
        // Guards the all() check below, which is true for an empty list. Without it, a series with
        // no episodes would be stored as watched.
        if (episodes.isEmpty()) return@LaunchedEffect
        val fullySeen = episodes.all { episode -> episodeProgress[episode.id]?.watched == true }
        // Writes to the store only when the computed flag differs from the current set, so
        // repeated runs after progress updates do not write again. Only each entry's stored
        // watched flag counts here, not the 90% rule the episode rail uses.
        if (fullySeen != watchedSeriesIds.contains(series.id)) {
            watchedStore.setSeriesWatched(activeSession, series.id, fullySeen)
            watchedSeriesIds = if (fullySeen) watchedSeriesIds + series.id else watchedSeriesIds - series.id
        }
    }

    // Puts focus on the first category once the catalogue is ready and no series is open. It runs
    // again when the list changes or when details close, so focus returns to the category strip.
    LaunchedEffect(displayCategoriesList, selectedSeries, initialCatalogueReady) {
        if (displayCategoriesList.isNotEmpty() && selectedSeries == null && initialCatalogueReady) {
            requestBelvaLinFocusAfterComposition(firstCategoryFocus)
        }
    }

    // Every effect above is registered before this return, and each one returns early when the
    // session is null.
    if (session == null) {
        SeriesMessage(
            "IPTV is not connected",
            "Connect an IPTV account from Settings to browse your series library."
        )
        return
    }

    // The dialogs are drawn before the screen chosen below. The index returned by the dialog
    // refers to values(), the same array that built the labels, so both must keep the same order.
    if (sortDialogShown) {
        val sorts = BelvaLinCatalogueSort.values()
        BelvaLinCatalogueOptionsDialog(
            "Sort Series",
            "Applies to the current category and section search results.",
            sorts.map { it.displayName to (it == seriesSort) },
            { index ->
                seriesSort = sorts[index]
                sortDialogShown = false
            },
            { sortDialogShown = false }
        )
    }

    if (filterDialogShown) {
        val filters = BelvaLinCatalogueFilter.values()
        BelvaLinCatalogueOptionsDialog(
            "Filter Series",
            "Filter the current category or search results using BelvaLin's local state.",
            filters.map { it.displayName to (it == seriesFilter) },
            { index ->
                seriesFilter = filters[index]
                filterDialogShown = false
            },
            { filterDialogShown = false }
        )
    }

    // While a series is open the catalogue is not composed; the return at the end of this block
    // skips it.
    val openSeries = selectedSeries
    if (openSeries != null) {
        val isFavourite = favourites.any { it.id == openSeries.id }
        val isWatched = watchedSeriesIds.contains(openSeries.id)
        SeriesDetailsScreen(
            openSeries,
            seriesDetails,
            selectedSeasonNumber,
            episodeProgress,
            isFavourite,
            isWatched,
            detailsLoading,
            detailsError,
            { number -> selectedSeasonNumber = number },
            {
                // Does nothing until the details have loaded, because marking a series watched
                // needs its episode list. The state holders are passed so the helper can update
                // the watched ids and bump the refresh key.
                scope.launch {
                    val details = seriesDetails ?: return@launch
                    toggleSeriesWatched(
                        isWatched,
                        details,
                        playbackStore,
                        session,
                        openSeries,
                        watchedStore,
                        watchedSeriesIdsState,
                        seriesRefreshKeyState,
                    )
                }
            },
            { episode ->
                scope.launch {
                    toggleEpisodeWatched(
                        episode,
                        playbackStore,
                        session,
                        openSeries,
                        episodeProgressState,
                        seriesRefreshKeyState,
                    )
                }
            },
            {
                // Toggles the stored favourite, then bumps the key so the reload effect reads the
                // store again. If the favourites category is showing, that reload also refreshes
                // the grid.
                scope.launch {
                    favouriteStore.toggleSeries(session, openSeries)
                    favouriteRefreshKey += 1
                }
            },
            { episode ->
                playerStartPositionState = episodeProgress[episode.id]?.takeUnless { it.watched }?.positionMs ?: 0L
                playingEpisode = episode
            },
            {
                val returnToPreviousSection = openedFromAnotherSection
                selectedSeries = null
                seriesDetails = null
                selectedSeasonNumber = -1
                episodeProgress = emptyMap()
                progressLoadedSeriesId = null
                detailsError = null
                openedFromAnotherSection = false
                if (returnToPreviousSection) onInitialSeriesBack?.invoke()
            },
            if (openedFromAnotherSection && initialBackText != null) initialBackText else "Back to Series"
        )
        val currentEpisode = playingEpisode
        if (currentEpisode != null) {
            // The next episode is computed again on every composition from the current details. It
            // is null while the details are still loading.
            val nextEpisode = findNextEpisode(seriesDetails, currentEpisode)
            SeriesPlayerScreen(
                session,
                openSeries,
                currentEpisode,
                nextEpisode,
                playerStartPositionState,
                { seriesRefreshKey += 1 },
                { next ->
                    selectedSeasonNumber = next.seasonNumber
                    playerStartPositionState = episodeProgress[next.id]?.takeUnless { it.watched }?.positionMs ?: 0L
                    playingEpisode = next
                },
                {
                    // Closing the player bumps the refresh key so the rail shows the new progress.
                    // A player opened from a resume entry also closes the details and hands back
                    // to the caller. This path does not check openedFromAnotherSection.
                    playingEpisode = null
                    seriesRefreshKey += 1
                    if (playerOpenedFromResume) {
                        playerOpenedFromResume = false
                        selectedSeries = null
                        seriesDetails = null
                        selectedSeasonNumber = -1
                        episodeProgress = emptyMap()
                        progressLoadedSeriesId = null
                        detailsError = null
                        openedFromAnotherSection = false
                        onInitialSeriesBack?.invoke()
                    }
                },
                if (playerOpenedFromResume) "Back  Home" else "Back  Episodes"
            )
        }
        return
    }

    // Checked in this order: a category error, then the first-load placeholder, then an empty
    // category list, and only then the catalogue.
    categoryError?.let { error ->
        SeriesMessage("Series unavailable", error)
        return
    }

    if (!initialCatalogueReady) {
        BelvaLinDeferredSectionLoading("Preparing series library\u2026")
        return
    }

    if (displayCategoriesList.isEmpty()) {
        SeriesMessage(
            "No series categories",
            "Your IPTV provider did not return any series categories."
        )
        return
    }

    // The first lambda fills the category slot and the second the content slot. Picking a category
    // clears the search, so the grid shows that category rather than the search results.
    BelvaLinCatalogueScaffold(
        {
            BelvaLinCatalogueCategoryList(
                displayCategoriesList,
                selectedCategory?.id,
                firstCategoryFocus
            ) { category ->
                searchQuery = ""
                selectedCategory = category
            }
        }
    ) {
        val searchError = seriesSearchError
        val loadError = seriesError
        // The scaffold's content area is a box, so the toolbar and the grid are stacked here.
        Column(Modifier.fillMaxSize()) {
        BelvaLinCatalogueToolbar(
            searchQuery,
            { searchQuery = it },
            { sortDialogShown = true },
            { filterDialogShown = true },
            sortOption = seriesSort,
            filterOption = seriesFilter,
            hint = "Search series…",
        )
        // Search states are checked only while a search is active, and category load states only
        // while it is not, so an error left over from one mode does not hide the other.
        when {
            searchActive && seriesSearchLoading -> BelvaLinDeferredSectionLoading("Loading series…")
            searchActive && searchError != null -> SeriesMessage("Series unavailable", searchError)
            !searchActive && showSeriesLoadingState -> BelvaLinDeferredSectionLoading("Loading series…")
            !searchActive && loadError != null -> SeriesMessage("Series unavailable", loadError)
            // A large list is sorted and filtered off the main thread; until it is ready the
            // result is empty and marked loading.
            catalogueResult.loading -> BelvaLinDeferredSectionLoading("Preparing view…")
            // The empty message depends on the untrimmed text, so a one-character query that finds
            // nothing still gets the search wording.
            visibleItems.isEmpty() -> SeriesMessage(
                if (hasSearchText) "No series match your search" else "No series found",
                if (hasSearchText) "Try another series name or clear the search." else "Try another category."
            )
            else -> SeriesPosterGrid(
                visibleItems,
                favouriteIds,
                watchedSeriesIds,
                onSelected = { selectedSeries = it },
                onLongClick = { item ->
                    scope.launch {
                        favouriteStore.toggleSeries(session, item)
                        favourites = favouriteStore.loadFavouriteSeries(session)
                    }
                    favouriteRefreshKey += 1
                }
            )
        }
        }
    }
}

/**
 * Accessors and setters over single state holders. Each reads or assigns the holder's value
 * directly, so a write from them triggers recomposition of readers just as the delegated vars in
 * SeriesContent do.
 */
fun getTabIndex(tabIndexState: MutableIntState): Int = tabIndexState.intValue

private fun getEpisode(episodeState: MutableState<XtreamEpisode?>): XtreamEpisode? = episodeState.value

private fun getPositionMs(positionState: MutableState<Long>): Long = positionState.value

private fun setPositionMs(positionState: MutableState<Long>, value: Long) {
    positionState.value = value
}

fun getPlaybackEntries(
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
): Map<String, BelvaLinSeriesPlaybackEntry> = playbackEntriesState.value

fun getEpisodeIndex(episodeIndexState: MutableIntState): Int = episodeIndexState.intValue

private fun getSeriesList(seriesListState: MutableState<List<XtreamSeries>>): List<XtreamSeries> =
    seriesListState.value

private fun getFilteredSeries(filteredSeriesState: MutableState<List<XtreamSeries>>): List<XtreamSeries> =
    filteredSeriesState.value

private fun isSearchActive(searchActiveState: MutableState<Boolean>): Boolean = searchActiveState.value

private fun setSearchActive(searchActiveState: MutableState<Boolean>, value: Boolean) {
    searchActiveState.value = value
}

internal fun newSortState(): MutableState<BelvaLinCatalogueSort> = mutableStateOf(BelvaLinCatalogueSort.DEFAULT)

private fun getSortOrder(sortState: MutableState<BelvaLinCatalogueSort>): BelvaLinCatalogueSort = sortState.value

internal fun newFilterState(): MutableState<BelvaLinCatalogueFilter> =
    mutableStateOf(BelvaLinCatalogueFilter.ALL)

private fun getFilter(filterState: MutableState<BelvaLinCatalogueFilter>): BelvaLinCatalogueFilter = filterState.value

private fun isSortMenuOpen(sortMenuOpenState: MutableState<Boolean>): Boolean = sortMenuOpenState.value

private fun setSortMenuOpen(sortMenuOpenState: MutableState<Boolean>, value: Boolean) {
    sortMenuOpenState.value = value
}

private fun isFilterMenuOpen(filterMenuOpenState: MutableState<Boolean>): Boolean = filterMenuOpenState.value

private fun setFilterMenuOpen(filterMenuOpenState: MutableState<Boolean>, value: Boolean) {
    filterMenuOpenState.value = value
}

private fun getHiddenIds(hiddenIdsState: MutableState<Set<String>>): Set<String> = hiddenIdsState.value

fun getWatchedIds(watchedIdsState: MutableState<Set<String>>): Set<String> = watchedIdsState.value

private fun getRequestedId(requestedIdState: MutableState<String?>): String? = requestedIdState.value

private fun getSelectedSeries(selectedSeriesState: MutableState<XtreamSeries?>): XtreamSeries? =
    selectedSeriesState.value

private fun getSeriesDetails(seriesDetailsState: MutableState<XtreamSeriesDetails?>): XtreamSeriesDetails? =
    seriesDetailsState.value

private fun getSelectedSeason(selectedSeasonState: MutableIntState): Int = selectedSeasonState.intValue

private fun isPlaying(isPlayingState: MutableState<Boolean>): Boolean = isPlayingState.value

private fun setPlaying(isPlayingState: MutableState<Boolean>, value: Boolean) {
    isPlayingState.value = value
}

private fun isLoading(isLoadingState: MutableState<Boolean>): Boolean = isLoadingState.value

private fun setLoading(isLoadingState: MutableState<Boolean>, value: Boolean) {
    isLoadingState.value = value
}

private fun isDetailsOpen(isDetailsOpenState: MutableState<Boolean>): Boolean = isDetailsOpenState.value

private fun setDetailsOpen(isDetailsOpenState: MutableState<Boolean>, value: Boolean) {
    isDetailsOpenState.value = value
}

private fun isTrailerMuted(isTrailerMutedState: MutableState<Boolean>): Boolean = isTrailerMutedState.value

private fun setTrailerMuted(isTrailerMutedState: MutableState<Boolean>, value: Boolean) {
    isTrailerMutedState.value = value
}

private fun isEpisodeListOpen(isEpisodeListOpenState: MutableState<Boolean>): Boolean =
    isEpisodeListOpenState.value

private fun setEpisodeListOpen(isEpisodeListOpenState: MutableState<Boolean>, value: Boolean) {
    isEpisodeListOpenState.value = value
}

private fun getPendingId(pendingIdState: MutableState<String?>): String? = pendingIdState.value

private fun getPendingUrl(pendingUrlState: MutableState<String?>): String? = pendingUrlState.value

private fun getPendingTitle(pendingTitleState: MutableState<String?>): String? = pendingTitleState.value

private fun isLeaveRequested(isLeaveRequestedState: MutableState<Boolean>): Boolean = isLeaveRequestedState.value

private fun setLeaveRequested(isLeaveRequestedState: MutableState<Boolean>, value: Boolean) {
    isLeaveRequestedState.value = value
}

private fun isPendingLeave(isPendingLeaveState: MutableState<Boolean>): Boolean = isPendingLeaveState.value

private fun setPendingLeave(isPendingLeaveState: MutableState<Boolean>, value: Boolean) {
    isPendingLeaveState.value = value
}

// Resets the series details state; if leaving was requested, also goes back to the tab.
private fun leaveRequestedDetails(
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) {
    selectedSeriesState.value = null
    seriesDetailsState.value = null
    selectedSeasonState.intValue = -1
    playbackEntriesState.value = emptyMap()
    requestedIdState.value = null
    pendingTitleState.value = null
    // The leave flag is cleared before the callback runs, so each request is used once. Without
    // the flag, only the state is reset and no navigation happens.
    if (isLeaveRequestedState.value) {
        isLeaveRequestedState.value = false
        onBackToTab?.invoke()
    }
}

/**
 * Passes the holders' current values to applySeriesCatalogueTools in the order favourites, hidden
 * ids, watched ids. Unlike SeriesContent, it runs no filter step of its own before the call.
 */
private fun filterSeriesList(
    seriesList: List<XtreamSeries>,
    favouriteIds: Set<String>,
    sortOrder: MutableState<BelvaLinCatalogueSort>,
    filter: MutableState<BelvaLinCatalogueFilter>,
    hiddenIds: MutableState<Set<String>>,
    watchedIds: MutableState<Set<String>>,
): List<XtreamSeries> {
    return applySeriesCatalogueTools(
        seriesList,
        sortOrder.value,
        filter.value,
        favouriteIds,
        hiddenIds.value,
        watchedIds.value,
    )
}

/**
 * Writing an empty query moves search below the two-character threshold.
 */
fun clearSearch(searchQueryState: MutableState<String>) = setSearchQuery(searchQueryState, "")

/**
 * Forwards every holder unchanged to leaveRequestedDetails. leaveDetailsAction below does exactly
 * the same.
 */
fun leaveDetailsOnBack(
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) = leaveRequestedDetails(
    onBackToTab = onBackToTab,
    selectedSeriesState = selectedSeriesState,
    seriesDetailsState = seriesDetailsState,
    selectedSeasonState = selectedSeasonState,
    playbackEntriesState = playbackEntriesState,
    requestedIdState = requestedIdState,
    pendingTitleState = pendingTitleState,
    isLeaveRequestedState = isLeaveRequestedState,
)

/**
 * The index must be within sortOptions. The sort is set first and then the menu closes, the same
 * as the sort dialog callback in SeriesContent.
 */
internal fun selectSortOption(
    sortOptions: Array<BelvaLinCatalogueSort>,
    sortState: MutableState<BelvaLinCatalogueSort>,
    isSortMenuOpenState: MutableState<Boolean>,
    index: Int,
) {
    setSort(sortState, sortOptions[index])
    setSortMenuOpen(isSortMenuOpenState, false)
}

fun closeSortMenu(isSortMenuOpenState: MutableState<Boolean>) = setSortMenuOpen(isSortMenuOpenState, false)

internal fun selectFilterOption(
    filterOptions: Array<BelvaLinCatalogueFilter>,
    filterState: MutableState<BelvaLinCatalogueFilter>,
    isFilterMenuOpenState: MutableState<Boolean>,
    index: Int,
) {
    setFilter(filterState, filterOptions[index])
    setFilterMenuOpen(isFilterMenuOpenState, false)
}

fun closeFilterMenu(isFilterMenuOpenState: MutableState<Boolean>) =
    setFilterMenuOpen(isFilterMenuOpenState, false)

fun selectSeason(selectedSeasonState: MutableIntState, seasonIndex: Int) =
    setSeasonIndex(selectedSeasonState, seasonIndex)

/**
 * Despite the name, this toggles the series watched state. The details are read before launching,
 * and nothing is launched while they are null, so a later change to the holder does not affect a
 * toggle already running.
 */
fun playSelectedDetails(
    scope: CoroutineScope,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    isWatched: Boolean,
    playbackStore: BelvaLinSeriesPlaybackStore,
    session: XtreamSession,
    selectedSeries: XtreamSeries,
    watchedStore: BelvaLinWatchedStore,
    watchedSeriesIds: MutableState<Set<String>>,
    progressRefreshKey: MutableIntState,
) {
    val details = seriesDetailsState.value ?: return
    scope.launch {
        toggleSeriesWatched(
            isWatched = isWatched,
            currentDetails = details,
            playbackStore = playbackStore,
            session = session,
            currentSeries = selectedSeries,
            watchedStore = watchedStore,
            watchedSeriesIds = watchedSeriesIds,
            progressRefreshKey = progressRefreshKey,
        )
    }
}

/**
 * Despite the name, this launches toggleEpisodeWatched for the given episode; it does not start
 * playback.
 */
fun playEpisode(
    scope: CoroutineScope,
    playbackStore: BelvaLinSeriesPlaybackStore,
    session: XtreamSession,
    selectedSeries: XtreamSeries,
    episodeProgressById: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    progressRefreshKey: MutableIntState,
    episode: XtreamEpisode,
) {
    scope.launch {
        toggleEpisodeWatched(
            episode = episode,
            playbackStore = playbackStore,
            session = session,
            currentSeries = selectedSeries,
            episodeProgressById = episodeProgressById,
            progressRefreshKey = progressRefreshKey,
        )
    }
}

/**
 * Launches toggleFavouriteSeries and passes the currentTabIndex holder as its favourite refresh
 * key.
 */
fun toggleFavourite(
    scope: CoroutineScope,
    favouriteStore: BelvaLinSeriesFavouriteStore,
    session: XtreamSession,
    selectedSeries: XtreamSeries,
    favouritesState: MutableState<List<FavouriteSeries>>,
    currentTabIndex: MutableIntState,
) {
    scope.launch {
        toggleFavouriteSeries(
            favouriteStore = favouriteStore,
            session = session,
            series = selectedSeries,
            favouriteSeries = favouritesState,
            favouriteRefreshKey = currentTabIndex,
        )
    }
}

fun onEpisodeSelected(
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    episodePositionMsState: MutableState<Long>,
    episodeState: MutableState<XtreamEpisode?>,
    episode: XtreamEpisode,
) {
    // The position is written before the episode, as in SeriesContent's play callback. Example: no
    // entry or a watched entry gives 0, and an unwatched entry at 90000 ms gives 90000.
    val entry = playbackEntriesState.value[episode.id]
    // Watched or unknown episodes start from the beginning.
    val resumePosition = if (entry?.watched == true) 0L else entry?.positionMs ?: 0L
    setPositionMs(episodePositionMsState, resumePosition)
    setSelectedEpisode(episodeState, episode)
}

fun leaveDetailsAction(
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) = leaveRequestedDetails(
    onBackToTab = onBackToTab,
    selectedSeriesState = selectedSeriesState,
    seriesDetailsState = seriesDetailsState,
    selectedSeasonState = selectedSeasonState,
    playbackEntriesState = playbackEntriesState,
    requestedIdState = requestedIdState,
    pendingTitleState = pendingTitleState,
    isLeaveRequestedState = isLeaveRequestedState,
)

/**
 * Adds one to the counter. closeAndReset below uses the same step after closing the player.
 */
fun incrementEpisodeIndex(episodeIndexState: MutableIntState) =
    setSelectedIndex(episodeIndexState, getEpisodeIndex(episodeIndexState) + 1)

/**
 * The season follows the next episode before its start position is chosen. The position rule
 * matches onEpisodeSelected: 0 when watched or missing, otherwise the saved position.
 */
fun onNextEpisode(
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    episodePositionMsState: MutableState<Long>,
    episodeState: MutableState<XtreamEpisode?>,
    nextEpisode: XtreamEpisode,
) {
    setSeasonIndex(selectedSeasonState, nextEpisode.seasonNumber)
    val entry = playbackEntriesState.value[nextEpisode.id]
    val resumePosition = if (entry?.watched == true) 0L else entry?.positionMs ?: 0L
    setPositionMs(episodePositionMsState, resumePosition)
    setSelectedEpisode(episodeState, nextEpisode)
}

/**
 * Clears the episode and bumps the counter, as the SeriesContent close path does with its refresh
 * key. Details are reset only when a leave is pending. Going back to the tab also needs the
 * separate leave-requested flag, which leaveRequestedDetails checks.
 */
fun closeAndReset(
    episodeState: MutableState<XtreamEpisode?>,
    episodeIndexState: MutableIntState,
    isPendingLeaveState: MutableState<Boolean>,
    onBackToTab: (() -> Unit)?,
    selectedSeriesState: MutableState<XtreamSeries?>,
    seriesDetailsState: MutableState<XtreamSeriesDetails?>,
    selectedSeasonState: MutableIntState,
    playbackEntriesState: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    requestedIdState: MutableState<String?>,
    pendingTitleState: MutableState<String?>,
    isLeaveRequestedState: MutableState<Boolean>,
) {
    setSelectedEpisode(episodeState, null)
    setSelectedIndex(episodeIndexState, getEpisodeIndex(episodeIndexState) + 1)
    if (isPendingLeaveState.value) {
        isPendingLeaveState.value = false
        leaveRequestedDetails(
            onBackToTab = onBackToTab,
            selectedSeriesState = selectedSeriesState,
            seriesDetailsState = seriesDetailsState,
            selectedSeasonState = selectedSeasonState,
            playbackEntriesState = playbackEntriesState,
            requestedIdState = requestedIdState,
            pendingTitleState = pendingTitleState,
            isLeaveRequestedState = isLeaveRequestedState,
        )
    }
}

// Category strip of the catalogue: one entry per category, the first taking the initial focus.
@Composable
internal fun BelvaLinCatalogueCategoryList(
    categories: List<XtreamCategory>,
    selectedCategoryId: String?,
    focusRequester: FocusRequester,
    onSelected: (XtreamCategory) -> Unit,
) {
    // Items are keyed by category id, so reordering keeps each item's state. Only index 0 gets the
    // focus requester, the one SeriesContent focuses when the catalogue becomes ready.
    val content: LazyListScope.() -> Unit = {
        itemsIndexed(categories, key = { _, category -> category.id }) { index, category ->
            Box(Modifier.width(164.dp)) {
                SeriesCategoryItem(
                    category = category,
                    selected = category.id == selectedCategoryId,
                    focusRequester = if (index == 0) focusRequester else null,
                    onClick = { onSelected(category) },
                )
            }
        }
    }
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(2.dp),
        content = content,
    )
}

// Search field with the sort and filter buttons above the catalogue grid.
@Composable
internal fun BelvaLinCatalogueToolbar(
    searchQuery: String,
    onQueryChange: (String) -> Unit,
    onSort: () -> Unit,
    onFilter: () -> Unit,
    sortOption: BelvaLinCatalogueSort,
    filterOption: BelvaLinCatalogueFilter,
    hint: String,
) {
    // The weighted spacer pushes the search field and both buttons to the right edge.
    Row(modifier = Modifier.fillMaxWidth().height(28.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Spacer(modifier = Modifier.weight(1f))
        BelvaLinSectionSearchField(query = searchQuery, hint = hint, onQueryChange = onQueryChange)
        Spacer(modifier = Modifier.width(6.dp))
        // A button shows as active only when its option differs from the default, so a non-default
        // sort or filter stays visible in the toolbar.
        BelvaLinSectionToolButton(label = "Sort", value = sortOption.shortName, active = sortOption != BelvaLinCatalogueSort.DEFAULT, onClick = onSort, modifier = Modifier.width(76.dp))
        Spacer(modifier = Modifier.width(5.dp))
        BelvaLinSectionToolButton(label = "Filter", value = filterOption.shortName, active = filterOption != BelvaLinCatalogueFilter.ALL, onClick = onFilter, modifier = Modifier.width(92.dp))
    }
    // A 1 dp divider that fades from a tinted color to transparent toward the right.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Brush.horizontalGradient(listOf(BelvaLinThemedColor(0x607A9BB4), BelvaLinThemedColor(0x207A9BB4), Color.Transparent))))
    Spacer(modifier = Modifier.height(4.dp))
}

/**
 * The grid fits as many columns of at least 140 dp as the width allows and keys each cell by
 * series id. The card's favourite toggle, which the grid calls onLongClick, goes to the caller.
 */
@Composable
private fun SeriesPosterGrid(
    items: List<XtreamSeries>,
    favouriteIds: Set<String>,
    watchedIds: Set<String>,
    onSelected: (XtreamSeries) -> Unit,
    onLongClick: (XtreamSeries) -> Unit,
) {
    LazyVerticalGrid(contentPadding = PaddingValues(start = 5.dp, top = 7.dp, end = 5.dp, bottom = 8.dp), modifier = Modifier.fillMaxSize(), columns = GridCells.Adaptive(140.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), userScrollEnabled = true) {
        items(items, key = { it.id }) { series ->
            SeriesPosterCard(
                series = series,
                favourite = series.id in favouriteIds,
                watched = series.id in watchedIds,
                onToggleFavourite = { onLongClick(series) },
                onClick = { onSelected(series) },
            )
        }
    }
}

// Series whose names contain the query (at least two characters); names that start with
// the query come first, then the rest in alphabetical order.
internal fun searchSeriesCatalogue(
    catalogue: List<XtreamSeries>,
    query: String,
): List<XtreamSeries> {
    // A query shorter than two characters returns an empty list, whatever the catalogue holds.
    if (query.length < 2) return emptyList()
    return catalogue
        .asSequence()
        .filter { it.name.contains(query, ignoreCase = true) }
        .sortedWith { first, second ->
            val firstRank = if (first.name.startsWith(query, ignoreCase = true)) 0 else 1
            val secondRank = if (second.name.startsWith(query, ignoreCase = true)) 0 else 1
            // Rank 0 for names that start with the query and 1 for the rest; ties are ordered by
            // lowercase name. Example: query "ha" over [Dark Harbour, Hartwell, Harbour] keeps all
            // three and returns Harbour, Hartwell, Dark Harbour.
            compareValues(firstRank, secondRank).takeIf { it != 0 }
                ?: compareValues(first.name.lowercase(), second.name.lowercase())
        }.toList()
}

/**
 * The subtitle keeps the first four characters of the release date only if they are all digits,
 * and adds the rating if it is not blank. Example: "2019-05-03" and "8.1" give "2019  ·  ★ 8.1";
 * "TBA" with no rating gives an empty subtitle. With no watchlist controller the entry is null.
 */
@Composable
fun SeriesPosterCard(
    series: XtreamSeries,
    favourite: Boolean,
    watched: Boolean,
    onToggleFavourite: () -> Unit,
    onClick: () -> Unit,
) {
    val watchlistController = LocalBelvaLinWatchlist.current
    val watchlistEntry = watchlistController?.series(series)
    BelvaLinPosterCard(
        title = series.name,
        subtitle =
            listOfNotNull(
                series.releaseDate
                    ?.take(4)
                    ?.takeIf { it.length == 4 && it.all(Char::isDigit) },
                series.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
            ).joinToString("  ·  "),
        imageUrl = series.coverUrl,
        favourite = favourite,
        watched = watched,
        onClick = onClick,
        onToggleFavourite = onToggleFavourite,
        key = "series:${series.id}",
        watchlistEntry = watchlistEntry,
    )
}

/**
 * Passes the category's name, selection state, optional focus requester and click handler to the
 * shared category row.
 */
@Composable
internal fun SeriesCategoryItem(
    category: XtreamCategory,
    selected: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    BelvaLinCategoryRow(
        title = category.name,
        selected = selected,
        onClick = onClick,
        focusRequester = focusRequester,
    )
}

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
    // The back requester and last focused season are kept per series. The season requesters are
    // rebuilt when the list of season numbers changes, so every current season has one. With no
    // details the selected season is null; otherwise it falls back to the first season.
    val coroutineScope = rememberCoroutineScope()
    val seasonListState = rememberLazyListState()
    val backFocus = remember(series.id) { FocusRequester() }
    val seasons = details?.seasons.orEmpty().map { it.number }
    val seasonFocus = remember(series.id, seasons) { seasons.associateWith { FocusRequester() } }
    val lastFocusedSeasonNumber = remember(series.id) { mutableIntStateOf(selectedSeasonNumber) }
    val selectedSeason = details?.seasons?.firstOrNull { it.number == selectedSeasonNumber }
        ?: details?.seasons?.firstOrNull()

    // When the details change, scroll the season list to the top and focus the first season.
    LaunchedEffect(details?.id) {
        // Keyed on the details id, so progress updates do not move focus; it runs once for each
        // set of loaded details. With no seasons, nothing is scrolled or focused.
        val first = details?.seasons?.firstOrNull()?.number ?: return@LaunchedEffect
        lastFocusedSeasonNumber.intValue = first
        seasonListState.scrollToItem(0)
        seasonFocus[first]?.let { requestBelvaLinFocusAfterComposition(it) }
    }

    // The body measures the available height itself to pick its layout tier.
    SeriesDetailsScreenFocusContent(details, error, series, selectedSeason, episodeProgressById, onPlayEpisode, onToggleEpisodeWatched, loading, backText, backFocus, seasonFocus, lastFocusedSeasonNumber, selectedSeasonNumber, seasons, onBack, watched, onToggleWatched, favourite, onToggleFavourite, seasonListState, coroutineScope, onSelectSeason)
}

/**
 * The inner layout, called positionally: onEpisode receives the play callback, onSeason receives
 * the episode watched toggle, focusIndex the selected season number, focusIndexState the last
 * focused season, and onSeasonFocus the season selection callback.
 */
@Composable
private fun SeriesDetailsScreenFocusContent(
    details: XtreamSeriesDetails?,
    errorMessage: String?,
    series: XtreamSeries,
    season: XtreamSeason?,
    episodes: Map<String, BelvaLinSeriesPlaybackEntry>,
    onEpisode: (XtreamEpisode) -> Unit,
    onSeason: (XtreamEpisode) -> Unit,
    isLoading: Boolean,
    backTitle: String,
    focusRequester: FocusRequester,
    focusRequesters: Map<Int, FocusRequester>,
    focusIndexState: MutableIntState,
    focusIndex: Int,
    focusItems: List<Int>,
    onBack: () -> Unit,
    isWatched: Boolean,
    onWatched: () -> Unit,
    isFavourite: Boolean,
    onFavourite: () -> Unit,
    seasonRowState: LazyListState,
    coroutineScope: CoroutineScope,
    onSeasonFocus: (Int) -> Unit,
) {
    // Height tiers: under 320 dp very compact, under 400 dp compact, otherwise full. Example: 360
    // dp is compact, giving a 142 dp hero, a 26 sp title and one synopsis line.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val isVeryCompact = maxHeight < 320.dp
        val isCompact = maxHeight < 400.dp
        val heroHeight = if (isVeryCompact) 100.dp else if (isCompact) 142.dp else 180.dp

        // No backdrop is drawn while details are still loading without an error. Once one arrives,
        // the details backdrop is preferred, then the series backdrop, with the cover URL also
        // passed in.
        if (details != null || errorMessage != null) {
            BelvaLinDetailsBackdrop(details?.backdropUrl ?: series.backdropUrl, series.coverUrl, "Series backdrop")
        }

        Column(modifier = Modifier.fillMaxSize().padding(start = 12.dp, top = 11.dp, end = 12.dp, bottom = 10.dp)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(heroHeight)
                    .belvaLinGlassSurface()
                    .padding(if (isCompact) 12.dp else 18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        BelvaLinBackButton(
                            backTitle,
                            Modifier
                                .focusRequester(focusRequester)
                                // Moving down from the back button lands on the focused season's episodes
                                .applyDownFocus(focusRequesters, focusIndex, focusItems, focusIndexState),
                            onBack,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // The watched button appears only once details exist, since the watched
                        // toggle returns early without them.
                        if (details != null) {
                            BelvaLinActionButton(
                                text = if (isWatched) "Watched" else "Mark Watched",
                                onClick = onWatched,
                                selected = isWatched,
                                height = 30.dp,
                                horizontalPadding = 8.dp,
                                focusKey = "series-watched",
                            )
                            Spacer(modifier = Modifier.width(7.dp))
                        }
                        BelvaLinActionButton(
                            text = if (isFavourite) "Favourite" else "Add Favourite",
                            onClick = onFavourite,
                            selected = isFavourite,
                            height = 30.dp,
                            horizontalPadding = 8.dp,
                            focusKey = "series-favourite",
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        // The information button is keyed by series id and gets label and value
                        // pairs for the details. Values may be null while details are loading.
                        BelvaLinDetailInformationButton(
                            "series:${series.id}",
                            details?.name ?: series.name,
                            listOf(
                                "Overview" to details?.plot,
                                "Release date" to details?.releaseDate,
                                "Rating" to details?.rating,
                                "Genre" to details?.genre,
                                "Director" to details?.director,
                                "Cast" to details?.cast,
                            ),
                        )
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = details?.name ?: series.name,
                        color = BelvaLinThemedColor(0xFFF7FAFD),
                        fontSize = if (isVeryCompact) 22.sp else if (isCompact) 26.sp else 32.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.SansSerif,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // Precedence in the hero: loading indicator, then error text, then metadata.
                    // Only one of them is shown.
                    if (isLoading) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(12.dp),
                                color = BelvaLinThemedColor(0xFF86C8F6),
                                strokeWidth = 1.5.dp,
                            )
                            Spacer(modifier = Modifier.width(7.dp))
                            Text(
                                text = "Loading seasons and episodes\u2026",
                                color = secondaryText,
                                fontSize = 9.sp,
                            )
                        }
                    } else if (errorMessage != null) {
                        Text(
                            text = errorMessage,
                            color = BelvaLinThemedColor(0xFFF0AAB1),
                            fontSize = 9.sp,
                        )
                    } else if (details != null) {
                        // Synopsis lines shrink with the height tier: 0 for very compact, 1 for
                        // compact, 2 otherwise.
                        SeriesMetadata(details, if (isVeryCompact) 0 else if (isCompact) 1 else 2)
                    }
                }
            }
            Spacer(modifier = Modifier.height(7.dp))
            // The season row and episode rail appear only when the loaded details have at least
            // one season.
            if (details != null && details.seasons.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(38.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "SEASONS",
                        color = BelvaLinThemedColor(0xFFDDE8F1),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.6.sp,
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    LazyRow(
                        modifier = Modifier.weight(1f),
                        state = seasonRowState,
                        contentPadding = PaddingValues(start = 2.dp, end = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                    ) {
                        // Up from any season goes to the back button. Down goes to that season's
                        // requester, which EpisodeList attaches to the first episode card, or to
                        // the default target when the map has no entry for it.
                        itemsIndexed(details.seasons) { index, item ->
                            BelvaLinActionButton(
                                text = "Season ${item.number}",
                                onClick = { onSeasonFocus(item.number) },
                                modifier = Modifier
                                    .focusProperties {
                                        up = focusRequester
                                        down = focusRequesters[item.number] ?: FocusRequester.Default
                                    }
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            // Recording the season here is what lets the back
                                            // button's down target follow the last season the user
                                            // focused, rather than the initial focusIndex.
                                            focusIndexState.intValue = item.number
                                            // Focusing a season also selects it, so moving focus
                                            // along the row switches the episode rail without a
                                            // click. The row scrolls to keep the focused season
                                            // visible.
                                            onSeasonFocus(item.number)
                                            coroutineScope.launch { seasonRowState.animateScrollToItem(index) }
                                        }
                                    },
                                selected = item.number == season?.number,
                            )
                        }
                    }
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(1.dp)
                        .background(
                            brush = Brush.horizontalGradient(
                                listOf(BelvaLinThemedColor(0x547B9CB4), Color.Transparent),
                            ),
                        ),
                )
                Spacer(modifier = Modifier.height(5.dp))
                // The selected season's requester goes to the rail and is attached to its first
                // episode, which pairs with the down target set on the season buttons.
                EpisodeList(
                    season,
                    episodes,
                    onEpisode,
                    onSeason,
                    season?.let { focusRequesters[it.number] },
                )
            }
        }
    }
}

// Moving down prefers the remembered season, then the selected one, then the first in the list.
private fun Modifier.applyDownFocus(
    seasonFocusRequesters: Map<Int, FocusRequester>,
    selectedSeasonNumber: Int,
    seasonNumbers: List<Int>,
    lastFocusedSeason: MutableIntState
): Modifier = focusProperties {
    // Example: if the last focused season is 2 and it has a requester, down goes there. If season
    // 2 is no longer in the map, the selected season is used, then the first listed season. With
    // none, down is left unset.
    val requester = seasonFocusRequesters[lastFocusedSeason.intValue]
        ?: seasonFocusRequesters[selectedSeasonNumber]
        ?: seasonNumbers.firstOrNull()?.let { seasonFocusRequesters[it] }
    if (requester != null) {
        down = requester
    }
}

/**
 * Builds season buttons keyed by season number. Precondition: the requester map must contain every
 * season number, since getValue throws for a missing key. Up from a season goes to the back button
 * only while a season is selected. Focusing a button records it as the last focused season and
 * scrolls the list to it.
 */
private fun LazyListScope.addSeasonItems(
    details: XtreamSeriesDetails,
    selectedSeason: XtreamSeason?,
    seasonFocusRequesters: Map<Int, FocusRequester>,
    backFocusRequester: FocusRequester,
    lastFocusedSeason: MutableIntState,
    dispatcher: CoroutineScope,
    listState: LazyListState,
    onSeasonSelected: (XtreamSeason) -> Unit
) {
    itemsIndexed(
        details.seasons,
        key = { _, season -> season.number }
    ) { index, season ->
        SeasonButton(
            season = season,
            selected = selectedSeason?.number == season.number,
            focusRequester = seasonFocusRequesters.getValue(season.number),
            upFocusRequester = backFocusRequester.takeIf { selectedSeason != null },
            onFocused = {
                lastFocusedSeason.intValue = season.number
                dispatcher.launch {
                    listState.animateScrollToItem(index)
                }
            },
            onClick = { onSeasonSelected(season) }
        )
    }
}

/**
 * Joins release date, runtime and rating, leaving out missing ones. Example: "2015   •   45 min
 * episodes   •   ★ 7.9". Blank metadata is not shown; the plot is hidden when it is blank or
 * synopsisLines is 0.
 */
@Composable
private fun SeriesMetadata(
    details: XtreamSeriesDetails,
    synopsisLines: Int = 2
) {
    val metadata = listOfNotNull(
        details.releaseDate,
        details.episodeRuntime?.let { "$it min episodes" },
        details.rating?.let { "★ $it" }
    ).joinToString("   •   ")

    if (metadata.isNotBlank()) {
        Text(
            text = metadata,
            color = BelvaLinThemedColor(0xFFB2C2CE),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(4.dp))
    }

    if (synopsisLines > 0) {
        val plot = details.plot?.takeUnless { it.isBlank() }
        if (plot != null) {
            Text(
                text = plot,
                color = BelvaLinThemedColor(0xFFD0D9E0),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = synopsisLines,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The up target is overridden only when one is given, so otherwise the default focus search
 * applies. onFocused runs each time the button gains focus.
 */
@Composable
internal fun SeasonButton(
    season: XtreamSeason,
    selected: Boolean,
    focusRequester: FocusRequester?,
    upFocusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    BelvaLinActionButton(
        season.name,
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { state ->
                if (state.isFocused) {
                    onFocused()
                }
            }
            .focusProperties {
                if (upFocusRequester != null) {
                    up = upFocusRequester
                }
            },
        selected = selected,
        focusRequester = focusRequester,
        height = 32.dp
    )
}

/**
 * Shows nothing without a season. The rail sits inside key(season number), so switching seasons
 * resets the rail's state. The remembered content lambda changes only when the season, the
 * progress map, the callbacks or the requester change.
 */
@Composable
private fun EpisodeList(
    season: XtreamSeason?,
    episodeProgressById: Map<String, BelvaLinSeriesPlaybackEntry>,
    onPlayEpisode: (XtreamEpisode) -> Unit,
    onToggleEpisodeWatched: (XtreamEpisode) -> Unit,
    upFocusRequester: FocusRequester? = null,
) {
    val activeSeason = season ?: return

    Column(modifier = Modifier.fillMaxSize()) {
        // ── Season header ───────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = activeSeason.name,
                color = primaryText,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "${activeSeason.episodes.size} episodes",
                color = secondaryText,
                fontSize = 10.sp,
            )
        }

        // ── Episode rail ────────────────────────────────────────────
        key(activeSeason.number) {
            val episodeListContent = remember<LazyListScope.() -> Unit>(
                activeSeason,
                episodeProgressById,
                onPlayEpisode,
                upFocusRequester,
                onToggleEpisodeWatched,
            ) {
                {
                    val episodes = activeSeason.episodes
                    itemsIndexed(episodes, key = { _, episode -> episode.id }) { index, episode ->
                        val episodeProgressEntry = episodeProgressById[episode.id]
                        val episodeProgressMs = episodeProgressEntry?.positionMs ?: 0L
                        // Watched means the stored flag, or a position at 90% of the duration or
                        // more. Example: duration 2,400,000 ms gives a threshold of 2,160,000, so
                        // 2,200,000 counts as watched with progress 0, and 1,200,000 shows
                        // progress 0.5. A zero duration gives progress 0.
                        val isEpisodeWatched = episodeProgressEntry?.let { entry ->
                            entry.watched || (entry.durationMs > 0 && entry.positionMs >= entry.durationMs * 0.9f)
                        } ?: false
                        val episodeProgressFraction = if (!isEpisodeWatched) {
                            episodeProgressEntry?.let { entry ->
                                if (entry.durationMs > 0) {
                                    entry.positionMs.toFloat() / entry.durationMs.toFloat()
                                } else {
                                    0f
                                }
                            } ?: 0f
                        } else {
                            0f
                        }
                        // The first card carries the season's requester, the target of down from
                        // the season buttons. Up from it is cancelled, so focus stays on the rail.
                        val extraModifier = if (index == 0 && upFocusRequester != null) {
                            Modifier
                                .focusRequester(upFocusRequester)
                                .focusProperties { up = FocusRequester.Cancel }
                        } else {
                            Modifier
                        }
                        BelvaLinEpisodeRailCard(
                            episode = episode,
                            progress = episodeProgressFraction,
                            watched = isEpisodeWatched,
                            onClick = { onPlayEpisode(episode) },
                            onToggleWatched = { onToggleEpisodeWatched(episode) },
                            modifier = extraModifier,
                        )
                    }
                }
            }
            LazyRow(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(3.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                content = episodeListContent,
            )
        }
    }
}

// One card of the episode rail: the episode's image, its number and title, the watched mark and
// the saved progress, with the watched toggle in its context menu.
@Composable
private fun BelvaLinEpisodeRailCard(
    episode: XtreamEpisode,
    progress: Float,
    watched: Boolean,
    onClick: () -> Unit,
    onToggleWatched: () -> Unit,
    modifier: Modifier = Modifier,
) {
    BelvaLinPosterCard(
        title = "${episode.episodeNumber}. ${episode.title}",
        imageUrl = episode.imageUrl,
        onClick = onClick,
        modifier = modifier.width(218.dp),
        subtitle = listOfNotNull(
            episode.duration,
            episode.rating?.let { "\u2605 $it" },
        ).joinToString(" \u00b7 "),
        watched = watched,
        progressFraction = progress,
        titleMaxLines = 2,
        onToggleWatched = onToggleWatched,
        key = "episode:${episode.id}",
    )
}

/**
 * Flattens the seasons in season-number order, with each season's episodes in episode-number
 * order, and returns the episode after the current one.
 */
private fun findNextEpisode(details: XtreamSeriesDetails?, currentEpisode: XtreamEpisode): XtreamEpisode? {
    if (details == null) return null
    val seasons = details.seasons ?: return null
    val sortedSeasons = seasons.sortedBy { it.number }
    val allEpisodes = mutableListOf<XtreamEpisode>()
    for (season in sortedSeasons) {
        allEpisodes.addAll(season.episodes.sortedBy { it.episodeNumber })
    }
    val currentIndex = allEpisodes.indexOfFirst { it.id == currentEpisode.id }
    // Null when the current episode is last or not found. Example: S1 [1,2] and S2 [1] with
    // current S1E2 gives index 1 of lastIndex 2, so S2E1 is next.
    return if (currentIndex >= 0 && currentIndex < allEpisodes.lastIndex) {
        allEpisodes[currentIndex + 1]
    } else {
        null
    }
}

/**
 * Negative input is clamped to 0 seconds. Example: 3,725,000 ms is 3725 s, giving "1:02:05";
 * 65,000 ms gives "01:05"; -5000 ms gives "00:00".
 */
internal fun formatEpisodeResumeTime(milliseconds: Long): String {
    val totalSeconds = (milliseconds / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, seconds)
    } else {
        "%02d:%02d".format(minutes, seconds)
    }
}

/**
 * The message's state kind is chosen from its title text by belvaLinStateKindForTitle.
 */
@Composable
private fun SeriesMessage(title: String, message: String) {
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
    )
}

/**
 * Shows the shared loading state with the given text.
 */
@Composable
private fun SeriesLoading(text: String) {
    BelvaLinLoadingState(text)
}

/**
 * Public entry for the details screen; every parameter goes unchanged to the focus-aware content.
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
 * Setters that each assign the given value to their holder, going through the snapshot system like
 * any other state write.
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

internal fun setSeasonIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setSelectedEpisode(state: MutableState<XtreamEpisode?>, episode: XtreamEpisode?) {
    state.value = episode
}

private fun setEpisodeProgress(
    state: MutableState<Map<String, BelvaLinSeriesPlaybackEntry>>,
    progressById: Map<String, BelvaLinSeriesPlaybackEntry>
) {
    state.value = progressById
}

internal fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setCategories(state: MutableState<List<XtreamCategory>>, categories: List<XtreamCategory>) {
    state.value = categories
}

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

private fun setMessage(state: MutableState<String?>, message: String?) {
    state.value = message
}

internal fun setFocusContentIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}
