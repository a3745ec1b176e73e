package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackEntry
import uk.co.belvalin.data.iptv.BelvaLinSeriesPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesClient
import uk.co.belvalin.data.iptv.XtreamSeriesDetails
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences

private const val ALL_SERIES_CATEGORY_ID = "__belvalin_all_series__"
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
    val playbackStore = remember { BelvaLinSeriesPlaybackStore(context.applicationContext) }
    val favouriteStore = remember { BelvaLinSeriesFavouriteStore(context.applicationContext) }
    val watchedStore = remember { BelvaLinWatchedStore(context.applicationContext) }
    val categoryStore = remember { BelvaLinIptvCategoryStore(context.applicationContext) }
    // Preferences are read synchronously from the store for the first frame, so the category order
    // is right before the session effect reloads them.
    var preferences by remember(session) {
        mutableStateOf(
            session?.let { categoryStore.load(it, BelvaLinIptvCategorySection.SERIES) }
                ?: BelvaLinIptvCategoryPreferences()
        )
    }
    val favouriteCategory = remember {
        XtreamCategory(FAVOURITE_SERIES_CATEGORY_ID, "Favourite Series")
    }
    val allSeriesCategory = remember {
        XtreamCategory(ALL_SERIES_CATEGORY_ID, "All Series")
    }
    var favourites by remember(session) { mutableStateOf(emptyList<FavouriteSeries>()) }
    var favouriteRefreshKey by remember { mutableIntStateOf(0) }
    var playingEpisode by remember { mutableStateOf<XtreamEpisode?>(null) }
    var playerStartPositionState by remember { mutableStateOf(0L) }
    var episodeProgress by remember(session) { mutableStateOf(emptyMap<String, BelvaLinSeriesPlaybackEntry>()) }
    var seriesRefreshKey by remember { mutableIntStateOf(0) }
    var categories by remember(session) { mutableStateOf(emptyList<XtreamCategory>()) }
    var selectedCategory by remember(session) { mutableStateOf<XtreamCategory?>(null) }
    var allSeries by remember(session) { mutableStateOf(emptyList<XtreamSeries>()) }
    var searchQuery by remember(session) { mutableStateOf("") }
    var seriesSearchResults by remember(session) { mutableStateOf(emptyList<XtreamSeries>()) }
    var seriesSearchLoading by remember(session) { mutableStateOf(false) }
    var seriesSearchError by remember(session) { mutableStateOf<String?>(null) }
    // Sort and filter are saved across recreation but reset when the session changes.
    var seriesSort by rememberSaveable(session) { mutableStateOf(BelvaLinCatalogueSort.DEFAULT) }
    var seriesFilter by rememberSaveable(session) { mutableStateOf(BelvaLinCatalogueFilter.ALL) }
    var sortDialogShown by remember { mutableStateOf(false) }
    var filterDialogShown by remember { mutableStateOf(false) }
    var inProgressSeriesIds by remember(session) { mutableStateOf(emptySet<String>()) }
    var watchedSeriesIds by remember(session) { mutableStateOf(emptySet<String>()) }
    var progressLoadedSeriesId by remember(session) { mutableStateOf<String?>(null) }
    var selectedSeries by remember { mutableStateOf<XtreamSeries?>(null) }
    var seriesDetails by remember { mutableStateOf<XtreamSeriesDetails?>(null) }
    // -1 means no season is selected.
    var selectedSeasonNumber by remember { mutableIntStateOf(-1) }
    var categoriesLoading by remember(session) { mutableStateOf(false) }
    var seriesLoading by remember { mutableStateOf(false) }
    var initialCatalogueReady by remember(session) { mutableStateOf(false) }
    var showSeriesLoadingState by remember(session) { mutableStateOf(false) }
    var detailsLoading by remember { mutableStateOf(false) }
    var categoryError by remember { mutableStateOf<String?>(null) }
    var seriesError by remember { mutableStateOf<String?>(null) }
    var detailsError by remember { mutableStateOf<String?>(null) }
    var openedFromAnotherSection by remember { mutableStateOf(false) }
    var playerOpenedFromResume by remember { mutableStateOf(false) }
    val firstCategoryFocus = remember { FocusRequester() }

    val displaySeriesCategories = remember(categories, preferences) {
        applyBelvaLinIptvCategoryPreferences(categories, preferences)
    }

    val displayCategoriesList = remember(displaySeriesCategories, favourites) {
        buildList {
            if (favourites.isNotEmpty()) add(favouriteCategory)
            add(allSeriesCategory)
            // Any provider category using the reserved all-series id is dropped so All Series
            // appears only once. Favourites appear first and only when there are any.
            addAll(displaySeriesCategories.filter { it.id != ALL_SERIES_CATEGORY_ID })
        }
    }

    val searchQueryCurrent = searchQuery.trim()
    val searchBlank = searchQuery.isBlank()
    val hasSearchText = !searchBlank
    // Search starts at two trimmed characters, so single letters do not trigger a full series
    // download. A query of one character still counts as search text for the empty-state wording.
    val searchActive = searchQueryCurrent.length >= 2
    val favouriteIds = remember(favourites) { favourites.map { it.id }.toSet() }

    val sourceSeries = if (searchActive) seriesSearchResults else allSeries
    // With the default sort and the All filter, the catalogue helper can skip the transform. The
    // keys below make it recompute when sort, filter or any id set changes.
    val catalogueUnchanged = seriesSort == BelvaLinCatalogueSort.DEFAULT &&
        seriesFilter == BelvaLinCatalogueFilter.ALL

    val catalogueResult = rememberBelvaLinCatalogueResult(
        sourceSeries,
        catalogueUnchanged,
        arrayOf(seriesSort, seriesFilter, favouriteIds, inProgressSeriesIds, watchedSeriesIds)
    ) {
        val filtered = when (seriesFilter) {
            BelvaLinCatalogueFilter.FAVOURITES -> sourceSeries.filter { it.id in favouriteIds }
            // A series counts as in progress only while it is not marked watched, even if it has
            // continue-watching entries.
            BelvaLinCatalogueFilter.IN_PROGRESS ->
                sourceSeries.filter { it.id in inProgressSeriesIds && it.id !in watchedSeriesIds }
            BelvaLinCatalogueFilter.WATCHED -> sourceSeries.filter { it.id in watchedSeriesIds }
            else -> sourceSeries
        }
        applyBelvaLinCatalogueSort(filtered, seriesSort)
    }
    val visibleItems = catalogueResult.items

    // Keyed on the trimmed query, so adding trailing spaces does not restart the search. A new
    // query cancels the previous run.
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
        XtreamContentRepository.getAllSeries(context, activeSession)
            .onSuccess { series ->
                seriesSearchResults = withContext(Dispatchers.Default) {
                    // Filtering can cover the whole library, so it runs on Dispatchers.Default to
                    // keep the main thread free. The match is case-insensitive and uses the
                    // trimmed query.
                    series.filter { it.name.contains(searchQueryCurrent, ignoreCase = true) }
                }
            }
            .onFailure { error ->
                seriesSearchResults = emptyList()
                seriesSearchError = error.message ?: "Unable to search the series library."
            }
        seriesSearchLoading = false
    }

    // Back clears an active search only on the catalogue. With a series or the player open, the
    // other handlers take Back.
    BackHandler(enabled = selectedSeries == null && playingEpisode == null && !searchBlank) {
        searchQuery = ""
    }

    // Keyed on the id, so a new initial series object with the same id does not reopen the screen.
    LaunchedEffect(initialSeries?.id) {
        val series = initialSeries ?: return@LaunchedEffect
        selectedSeries = series
        openedFromAnotherSection = true
        // A resume entry is applied only if it belongs to the series being opened. The episode is
        // rebuilt from the stored entry so playback can start before the series details arrive.
        initialResumeEpisode?.takeIf { it.seriesId == series.id }?.let { entry ->
            playerStartPositionState = entry.positionMs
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
        // Both callbacks run even when no resume entry matched, so the caller clears its pending
        // request either way.
        onInitialResumeEpisodeConsumed()
        onInitialSeriesConsumed()
    }

    // Registered after the search handler, so on the details screen it takes precedence. The
    // player is excluded so its own back handling applies while an episode plays.
    BackHandler(enabled = selectedSeries != null && playingEpisode == null) {
        val returnToPreviousSection = openedFromAnotherSection
        selectedSeries = null
        seriesDetails = null
        selectedSeasonNumber = -1
        episodeProgress = emptyMap()
        progressLoadedSeriesId = null
        detailsError = null
        openedFromAnotherSection = false
        // The flag is read before it is reset, so a series opened from another section returns
        // there on Back.
        if (returnToPreviousSection) onInitialSeriesBack?.invoke()
    }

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
                // Favourites open first when the account has any, otherwise the catalogue starts
                // on All Series. The local list is read rather than the state so the choice does
                // not depend on recomposition timing.
                selectedCategory = if (loadedFavourites.isEmpty()) allSeriesCategory else favouriteCategory
                if (selectedCategory == null) initialCatalogueReady = true
            }
            .onFailure { error ->
                categoryError = error.message ?: "Unable to load series categories."
                initialCatalogueReady = true
            }
        categoriesLoading = false
    }

    LaunchedEffect(session, favouriteRefreshKey) {
        val activeSession = session ?: return@LaunchedEffect
        // Key 0 is the first composition, and the session effect already loads favourites then.
        // Only later bumps reload them here.
        if (favouriteRefreshKey == 0) return@LaunchedEffect
        favourites = favouriteStore.loadFavouriteSeries(activeSession)
    }

    LaunchedEffect(favourites, selectedCategory?.id) {
        if (selectedCategory?.id == FAVOURITE_SERIES_CATEGORY_ID) {
            val series = favourites
            // If the last favourite is removed while viewing Favourites, the selection moves to
            // All Series because that category is no longer listed.
            if (series.isEmpty()) {
                selectedCategory = allSeriesCategory
            } else {
                // The favourites view is rebuilt from the stored favourites, not the server, so
                // toggling a favourite updates the grid without a network call.
                allSeries = series.map { favourite -> favourite.toXtreamSeries() }
            }
        }
    }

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
        // The delayed loader is only for category switches after the first load. Before the
        // catalogue is ready, the full-screen preparing message already covers the wait.
        if (!seriesLoading || !initialCatalogueReady) return@LaunchedEffect
        // A category load that finishes within 140 ms never shows a loader, so quick switches do
        // not flash. Changing seriesLoading or the category cancels this wait and starts a new
        // one.
        delay(140L)
        if (seriesLoading) showSeriesLoadingState = true
    }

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
                // If the player is already open, for example after a resume from another section,
                // the season of that episode is preselected. Otherwise the first season is used,
                // and -1 means there are no seasons.
                val lastWatchedSeason = playingEpisode?.seasonNumber
                selectedSeasonNumber = details.seasons.firstOrNull { it.number == lastWatchedSeason }?.number
                    ?: details.seasons.firstOrNull()?.number
                    ?: -1
            }
            .onFailure { error -> detailsError = error.message ?: "Unable to load series information." }
        detailsLoading = false
    }

    LaunchedEffect(session, seriesRefreshKey) {
        val currentSession = session ?: run {
            inProgressSeriesIds = emptySet()
            return@LaunchedEffect
        }
        // A series is marked in progress when it has any continue-watching episode. Watched ids
        // are reloaded alongside so the filters stay consistent.
        inProgressSeriesIds = playbackStore.loadContinueWatchingEpisodes(currentSession)
            .map { it.seriesId }
            .toSet()
        watchedSeriesIds = watchedStore.loadWatchedSeriesIds(currentSession)
    }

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
        // Runs only once the progress map belongs to the open series. Without this, progress left
        // from the previous series could mark the new one watched or unwatched.
        if (progressLoadedSeriesId != series.id) return@LaunchedEffect
        val episodes = details.seasons.flatMap { it.episodes }
        // A series with no episodes is left as it is rather than counted as fully seen, since
        // all() on an empty list is true.
        if (episodes.isEmpty()) return@LaunchedEffect
        val fullySeen = episodes.all { episode -> episodeProgress[episode.id]?.watched == true }
        // Writes only when the computed state differs from the stored flag, which also stops the
        // write from retriggering this effect in a loop.
        if (fullySeen != watchedSeriesIds.contains(series.id)) {
            watchedStore.setSeriesWatched(activeSession, series.id, fullySeen)
            watchedSeriesIds = if (fullySeen) watchedSeriesIds + series.id else watchedSeriesIds - series.id
        }
    }

    LaunchedEffect(displayCategoriesList, selectedSeries, initialCatalogueReady) {
        if (displayCategoriesList.isNotEmpty() && selectedSeries == null && initialCatalogueReady) {
            // Focus goes to the first category only on the catalogue view once it is ready, so it
            // is not taken while the details screen is open.
            requestBelvaLinFocusAfterComposition(firstCategoryFocus)
        }
    }

    // The effects above return early without a session, so only this message is shown.
    if (session == null) {
        SeriesMessage(
            "IPTV is not connected",
            "Connect an IPTV account from Settings to browse your series library."
        )
        return
    }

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
                scope.launch {
                    // Marking or unmarking the whole series updates every known episode as well as
                    // the series flag. The refresh key then reloads progress and in-progress ids.
                    val markWatched = !isWatched
                    val episodes = seriesDetails?.seasons?.flatMap { it.episodes }.orEmpty()
                    playbackStore.setEpisodesWatched(session, openSeries, episodes, markWatched)
                    watchedStore.setSeriesWatched(session, openSeries.id, markWatched)
                    watchedSeriesIds = if (markWatched) watchedSeriesIds + openSeries.id else watchedSeriesIds - openSeries.id
                    seriesRefreshKey += 1
                }
            },
            { episode ->
                scope.launch {
                    val watched = episodeProgress[episode.id]?.watched == true
                    playbackStore.setEpisodeWatched(session, openSeries, episode, !watched)
                    // Only the episode changes here. The reload through the refresh key lets the
                    // sync effect update the series watched flag.
                    seriesRefreshKey += 1
                }
            },
            {
                scope.launch {
                    favouriteStore.toggleFavouriteSeries(session, openSeries)
                    // Bumping the key reloads favourites from the store after the toggle finishes.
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
                    // The next episode uses the same resume rule, and its season is selected so
                    // the episode list matches when the player closes.
                    playerStartPositionState = episodeProgress[next.id]?.takeUnless { it.watched }?.positionMs ?: 0L
                    playingEpisode = next
                },
                {
                    playingEpisode = null
                    seriesRefreshKey += 1
                    // A player opened from a resume entry closes straight back to the calling
                    // section, clearing the details state as the Back handler does.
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
        // Details and player are full-screen, so the catalogue is not composed underneath them.
        return
    }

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
        BelvaLinCatalogueToolbar(
            searchQuery,
            { searchQuery = it },
            { sortDialogShown = true },
            { filterDialogShown = true }
        )
        when {
            // Search states take priority over category load states. Errors from the category that
            // is hidden behind an active search are not shown.
            searchActive && seriesSearchLoading -> BelvaLinDeferredSectionLoading("Loading series…")
            searchActive && searchError != null -> SeriesMessage("Series unavailable", searchError)
            !searchActive && showSeriesLoadingState -> BelvaLinDeferredSectionLoading("Loading series…")
            !searchActive && loadError != null -> SeriesMessage("Series unavailable", loadError)
            // The empty message depends on whether any search text is present, including a
            // one-character query that has not started a search.
            visibleItems.isEmpty() -> SeriesMessage(
                if (hasSearchText) "No series match your search" else "No series found",
                if (hasSearchText) "Try another series name or clear the search." else "Try another category."
            )
            else -> SeriesPosterGrid(
                visibleItems,
                favouriteIds,
                inProgressSeriesIds,
                watchedSeriesIds,
                onSelected = { selectedSeries = it },
                onLongClick = { item ->
                    scope.launch {
                        // Favourites are reloaded inside the coroutine once the toggle has
                        // completed. The key bump outside it runs at once, so it may reload before
                        // the toggle is written.
                        favouriteStore.toggleFavouriteSeries(session, item)
                        favourites = favouriteStore.loadFavouriteSeries(session)
                    }
                    favouriteRefreshKey += 1
                }
            )
        }
    }
}
