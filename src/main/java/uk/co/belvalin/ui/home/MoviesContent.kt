/*
 * Builds the TV movie library section, which browses categories, searches the whole catalogue,
 * shows one movie's details and hands playback to a player. MoviesContent owns all of the state.
 * Effects keyed on the session load favourites, watched ids, categories and progress. Further
 * effects follow the selected category, the search query and the selected movie to fetch lists and
 * details. Rendering then picks one view in a fixed order: not connected, details (with the player
 * over them), category error, preparing, then the catalogue scaffold. The helpers below cover
 * category selection, category rows, poster cards, the details screen and the message states.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.MutableState
import androidx.tv.material3.Text
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinPlaybackEntry
import uk.co.belvalin.data.iptv.BelvaLinPlaybackStore
import uk.co.belvalin.data.iptv.BelvaLinWatchedStore
import uk.co.belvalin.data.iptv.FavouriteMovie
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamMovieDetails
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamVodClient
import uk.co.belvalin.data.iptv.applyBelvaLinIptvCategoryPreferences

/**
 * The server may also report its own All Movies category, so the display list filters this id out
 * of the loaded categories and only the built-in entry appears.
 */
private const val ALL_MOVIES_CATEGORY_ID = XtreamContentRepository.ALL_MOVIES_CATEGORY_ID
/**
 * Local id for the favourites pseudo-category; the movie-loading effect returns before calling the
 * repository for it, so it never reaches the server.
 */
private const val FAVOURITE_MOVIES_CATEGORY_ID = "__belvalin_favourite_movies__"

// Movie library screen: loads categories, movies, favourites and watch progress, and shows the
// catalogue, the details of a selected movie and its player.
@Composable
fun MoviesContent(
    session: XtreamSession?,
    initialMovie: XtreamMovie? = null,
    onInitialMovieConsumed: () -> Unit = {},
) {
    val context = LocalContext.current
    // Scope for work started from clicks, such as the watched and favourite toggles, so that work
    // is tied to this screen's composition.
    val scope = rememberCoroutineScope()
    // The stores are created once with the application context and are not rebuilt when the
    // session changes; each call passes the active session instead.
    val favouriteStore = remember { BelvaLinMovieFavouriteStore(context.applicationContext) }
    val playbackStore = remember { BelvaLinPlaybackStore(context.applicationContext) }
    val watchedStore = remember { BelvaLinWatchedStore(context.applicationContext) }
    val categoryStore = remember { BelvaLinIptvCategoryStore(context.applicationContext) }
    // Category preferences are reloaded whenever the session changes; with no session the default
    // preferences are used.
    val preferences = remember(session) {
        session?.let { categoryStore.load(it, BelvaLinIptvCategorySection.MOVIES) }
            ?: BelvaLinIptvCategoryPreferences()
    }
    val favouriteCategory = remember { XtreamCategory(FAVOURITE_MOVIES_CATEGORY_ID, "Favourite Movies") }
    val allMoviesCategory = remember { XtreamCategory(ALL_MOVIES_CATEGORY_ID, "All Movies") }
    // The grid and category items take these holders themselves, so they are kept as states.
    val favouriteMovies = remember(session) { mutableStateOf(emptyList<FavouriteMovie>()) }
    // Counter that another effect watches; a favourite toggle bumps it to force a reload from the
    // store.
    val favouriteRefreshKey = remember { mutableIntStateOf(0) }
    val watchedMovieIds = remember(session) { mutableStateOf(emptySet<String>()) }
    val selectedCategory = remember(session) { mutableStateOf<XtreamCategory?>(null) }
    val movieSearchQuery = remember(session) { mutableStateOf("") }
    val selectedMovie = remember { mutableStateOf<XtreamMovie?>(null) }
    var categories by remember(session) { mutableStateOf(emptyList<XtreamCategory>()) }
    var movies by remember(session) { mutableStateOf(emptyList<XtreamMovie>()) }
    var searchResults by remember(session) { mutableStateOf(emptyList<XtreamMovie>()) }
    var searchLoading by remember(session) { mutableStateOf(false) }
    var searchError by remember(session) { mutableStateOf<String?>(null) }
    var progressByMovieId by remember(session) { mutableStateOf(emptyMap<String, BelvaLinPlaybackEntry>()) }
    // Bumping this counter makes the progress effect reload continue-watching entries and watched
    // ids, for example after the player reports progress or closes.
    var progressRefreshKey by remember { mutableIntStateOf(0) }
    // Sort and filter survive recreation through saved state, and reset to the defaults when the
    // session changes.
    var movieSort by rememberSaveable(session) { mutableStateOf(BelvaLinCatalogueSort.DEFAULT) }
    var movieFilter by rememberSaveable(session) { mutableStateOf(BelvaLinCatalogueFilter.ALL) }
    var sortDialogShown by remember { mutableStateOf(false) }
    var filterDialogShown by remember { mutableStateOf(false) }
    var movieDetails by remember { mutableStateOf<XtreamMovieDetails?>(null) }
    var detailsLoading by remember { mutableStateOf(false) }
    var detailsError by remember { mutableStateOf<String?>(null) }
    var playingMovie by remember { mutableStateOf<XtreamMovie?>(null) }
    // Start offset in milliseconds, taken from the saved position when resuming and 0 when
    // starting over.
    var playerStartPosition by remember { mutableStateOf(0L) }
    var categoriesReady by remember(session) { mutableStateOf(false) }
    var categoryError by remember(session) { mutableStateOf<String?>(null) }
    var moviesLoading by remember(session) { mutableStateOf(false) }
    var moviesError by remember(session) { mutableStateOf<String?>(null) }
    val firstCategoryFocus = remember { FocusRequester() }

    // The id set is rebuilt only when a new favourites list is assigned, and it gives quick
    // membership checks for cards and filters.
    val favouriteIds = remember(favouriteMovies.value) { favouriteMovies.value.map { it.id }.toSet() }
    // Display order is Favourites (only when any exist), then All Movies, then the server
    // categories after preferences are applied. For example, with no favourites and a server list
    // of All, Action, Drama, the result is All Movies, Action, Drama.
    val displayCategories = remember(categories, preferences, favouriteMovies.value) {
        buildList {
            if (favouriteMovies.value.isNotEmpty()) add(favouriteCategory)
            add(allMoviesCategory)
            addAll(applyBelvaLinIptvCategoryPreferences(categories, preferences).filter { it.id != ALL_MOVIES_CATEGORY_ID })
        }
    }
    // The query is trimmed so that a query of spaces only counts as no search.
    val searchQuery = movieSearchQuery.value.trim()
    val searchActive = searchQuery.isNotEmpty()
    // While a search is active, sort and filter apply to the whole-library search results instead
    // of the selected category's list.
    val sourceMovies = if (searchActive) searchResults else movies
    // The second argument is true only for the default sort with the unrestricted filter. The key
    // array makes the helper recompute when the sort, filter, favourites, progress or watched ids
    // change. The result exposes the visible items and a loading flag.
    val catalogueResult = rememberBelvaLinCatalogueResult(
        sourceMovies,
        movieSort == BelvaLinCatalogueSort.DEFAULT && movieFilter == BelvaLinCatalogueFilter.ALL,
        arrayOf(movieSort, movieFilter, favouriteIds, progressByMovieId, watchedMovieIds.value),
    ) {
        applyMovieCatalogueTools(
            sourceMovies,
            movieSort,
            movieFilter,
            favouriteIds,
            progressByMovieId.keys,
            watchedMovieIds.value,
        )
    }
    val visibleMovies = catalogueResult.items

    // Favourites and watched ids are loaded before the categories so the first selection can
    // depend on whether any favourites exist.
    LaunchedEffect(session) {
        val activeSession = session ?: return@LaunchedEffect
        categoriesReady = false
        categoryError = null
        val loadedFavourites = favouriteStore.loadFavouriteMovies(activeSession)
        favouriteMovies.value = loadedFavourites
        watchedMovieIds.value = watchedStore.loadWatchedMovieIds(activeSession)
        XtreamContentRepository.getMovieCategories(context, activeSession)
            .onSuccess { loaded ->
                categories = loaded
                // Favourites open first when the account has any, otherwise All Movies.
                selectedCategory.value = if (loadedFavourites.isEmpty()) allMoviesCategory else favouriteCategory
            }
            .onFailure { error -> categoryError = error.message ?: "Unable to load movie categories." }
        // Set even when the load failed, so the screen leaves the preparing state. The category
        // error check is made before the readiness check.
        categoriesReady = true
    }

    LaunchedEffect(session, favouriteRefreshKey.intValue) {
        val activeSession = session ?: return@LaunchedEffect
        // A key of 0 means no toggle has happened yet; the session effect has already loaded
        // favourites, so the first run skips a second load.
        if (favouriteRefreshKey.intValue == 0) return@LaunchedEffect
        favouriteMovies.value = favouriteStore.loadFavouriteMovies(activeSession)
    }

    // The favourites list is a key only while the favourites category is selected. This way, a
    // toggle refreshes the favourites view without refetching a server category.
    LaunchedEffect(
        session,
        selectedCategory.value?.id,
        if (selectedCategory.value?.id == FAVOURITE_MOVIES_CATEGORY_ID) favouriteMovies.value else null,
    ) {
        val activeSession = session ?: return@LaunchedEffect
        val category = selectedCategory.value ?: return@LaunchedEffect
        if (category.id == FAVOURITE_MOVIES_CATEGORY_ID) {
            // The favourites view comes from the stored favourites; once the last one is removed
            // the category is no longer listed and All Movies is shown instead.
            if (favouriteMovies.value.isEmpty()) {
                // Changing the selection here restarts this effect with the All Movies id, which
                // then loads from the repository.
                selectedCategory.value = allMoviesCategory
            } else {
                // Stored favourites are turned back into catalogue movies, so the grid and sort
                // tools treat them like server items.
                movies = favouriteMovies.value.map { it.toXtreamMovie() }
                moviesError = null
            }
            return@LaunchedEffect
        }
        // The loading flag is raised before the fetch so the grid area shows progress instead of
        // the previous category's movies.
        moviesLoading = true
        moviesError = null
        XtreamContentRepository.getMovies(context, activeSession, category.id)
            .onSuccess { loaded -> movies = loaded }
            .onFailure { error -> moviesError = error.message ?: "Unable to load movies." }
        moviesLoading = false
    }

    // Search covers the whole library; a new query cancels the previous run.
    LaunchedEffect(session, searchQuery) {
        // An empty query clears the results and both flags, so an old search error or spinner
        // never shows once the search is cleared.
        if (!searchActive) {
            searchResults = emptyList()
            searchLoading = false
            searchError = null
            return@LaunchedEffect
        }
        val activeSession = session ?: return@LaunchedEffect
        searchLoading = true
        searchError = null
        // The whole library is fetched, then filtered on the default dispatcher to keep matching
        // off the main thread. A newer query cancels this run through the effect key.
        XtreamContentRepository.getAllMovies(context, activeSession)
            .onSuccess { all ->
                searchResults = withContext(Dispatchers.Default) { searchMovieCatalogue(all, searchQuery) }
            }
            .onFailure { error ->
                searchResults = emptyList()
                searchError = error.message ?: "Unable to search the movie library."
            }
        searchLoading = false
    }

    LaunchedEffect(session, progressRefreshKey) {
        val activeSession = session ?: return@LaunchedEffect
        // Entries are keyed by item id, so the details screen and the cards can look up progress
        // by movie id.
        progressByMovieId = playbackStore.loadContinueWatchingMovies(activeSession).associateBy { it.itemId }
        watchedMovieIds.value = watchedStore.loadWatchedMovieIds(activeSession)
    }

    // This is keyed on the movie id, so selecting the same movie again does not refetch its
    // details.
    LaunchedEffect(session, selectedMovie.value?.id) {
        val activeSession = session ?: return@LaunchedEffect
        val movie = selectedMovie.value ?: return@LaunchedEffect
        // Earlier details are cleared first, so one movie's information is never shown under
        // another movie's title.
        movieDetails = null
        detailsError = null
        detailsLoading = true
        XtreamVodClient.getMovieDetails(activeSession, movie)
            .onSuccess { movieDetails = it }
            .onFailure { error -> detailsError = error.message ?: "Unable to load movie information." }
        detailsLoading = false
    }

    // A movie opened from another section is shown once; the request is then handed back.
    LaunchedEffect(initialMovie?.id) {
        // Keyed on the id, so the same incoming movie is applied once, and the caller is told
        // straight away so it can clear the request.
        val movie = initialMovie ?: return@LaunchedEffect
        selectedMovie.value = movie
        onInitialMovieConsumed()
    }

    // The first category gets focus once categories are ready and no details are open. The effect
    // reruns when the category list changes or the details close.
    LaunchedEffect(displayCategories, selectedMovie.value, categoriesReady) {
        if (categoriesReady && selectedMovie.value == null && displayCategories.isNotEmpty()) {
            requestBelvaLinFocusAfterComposition(firstCategoryFocus)
        }
    }

    // While browsing, Back first clears an active search instead of leaving the section.
    BackHandler(enabled = selectedMovie.value == null && movieSearchQuery.value.isNotBlank()) {
        movieSearchQuery.value = ""
    }

    // While the player is showing, this handler stays off.
    BackHandler(enabled = selectedMovie.value != null && playingMovie == null) {
        selectedMovie.value = null
        movieDetails = null
        detailsError = null
    }

    // All state and effects are declared above this return, so their slots stay in place whether
    // or not a session exists.
    if (session == null) {
        MoviesMessage(
            "IPTV is not connected",
            "Connect an IPTV account from Settings to browse your movie library.",
        )
        return
    }

    if (sortDialogShown) {
        // The chosen index maps back into the same values array used to build the options, so a
        // row and its sort value always match.
        val sorts = BelvaLinCatalogueSort.values()
        BelvaLinCatalogueOptionsDialog(
            "Sort Movies",
            "Applies to the current category and section search results.",
            sorts.map { it.displayName to (it == movieSort) },
            { index ->
                movieSort = sorts[index]
                // Picking an option also closes the dialog, so one click applies it and dismisses.
                sortDialogShown = false
            },
            { sortDialogShown = false },
        )
    }

    if (filterDialogShown) {
        val filters = BelvaLinCatalogueFilter.values()
        BelvaLinCatalogueOptionsDialog(
            "Filter Movies",
            "Filter the current category or search results using BelvaLin's local state.",
            filters.map { it.displayName to (it == movieFilter) },
            { index ->
                movieFilter = filters[index]
                filterDialogShown = false
            },
            { filterDialogShown = false },
        )
    }

    // The details view replaces the catalogue entirely while a movie is selected; the catalogue
    // state is kept, so closing the details returns to the same category and search.
    val openMovie = selectedMovie.value
    if (openMovie != null) {
        // With resume, a saved position of 754000 starts the player at 754000 ms; Start Over or no
        // saved entry gives 0.
        val progress = progressByMovieId[openMovie.id]
        val isWatched = openMovie.id in watchedMovieIds.value
        MovieDetailsScreen(
            movie = openMovie,
            details = movieDetails,
            progress = progress,
            favourite = openMovie.id in favouriteIds,
            watched = isWatched,
            loading = detailsLoading,
            error = detailsError,
            onPlay = { resume ->
                // Resume starts from the saved position; playing from the start leaves it to be
                // replaced by the new progress.
                playerStartPosition = if (resume) progress?.positionMs ?: 0L else 0L
                playingMovie = openMovie
            },
            onToggleWatched = {
                scope.launch {
                    // isWatched is the value at composition, so the toggle flips from what the
                    // screen showed. The callbacks let the helper drop the local progress entry
                    // when given null, update the watched ids and bump the progress key.
                    toggleMovieWatched(
                        watchedStore,
                        session,
                        openMovie,
                        isWatched,
                        playbackStore,
                        { entry -> if (entry == null) progressByMovieId = progressByMovieId - openMovie.id },
                        { watchedMovieIds.value },
                        { watchedMovieIds.value = it },
                        { progressRefreshKey },
                        { progressRefreshKey = it },
                    )
                }
            },
            onToggleFavourite = ToggleFavouriteMovieLaunch(
                scope,
                favouriteStore,
                session,
                openMovie,
                favouriteMovies,
                favouriteRefreshKey,
            ),
            onBack = {
                selectedMovie.value = null
                movieDetails = null
                detailsError = null
            },
        )
        // The player is composed after the details, while the details stay composed, so closing it
        // returns straight to the same movie.
        val movie = playingMovie
        if (movie != null) {
            MoviePlayerScreen(
                session,
                movie,
                playerStartPosition,
                { progressRefreshKey += 1 },
                {
                    // Closing clears the player and bumps the key, so the progress and watched
                    // state shown in the details is reloaded from the stores.
                    playingMovie = null
                    progressRefreshKey += 1
                },
            )
        }
        return
    }

    // This check runs before the readiness check, because readiness is also set after a failed
    // category load.
    categoryError?.let { error ->
        MoviesMessage("Movies unavailable", error)
        return
    }

    if (!categoriesReady) {
        BelvaLinDeferredSectionLoading("Preparing movie library\u2026")
        return
    }

    BelvaLinCatalogueScaffold(
        {
            // The row item factory is remembered per category list, so it is rebuilt only when the
            // categories shown change.
            val categoryItem = remember(displayCategories) {
                MoviesContentIndexedItem(displayCategories, firstCategoryFocus, movieSearchQuery, selectedCategory)
            }
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(2.dp),
            ) {
                // Keys use category ids, so focus and item state follow a category when Favourites
                // appears or disappears ahead of it.
                items(
                    count = displayCategories.size,
                    key = moviesItemKey({ _, category -> category.id }, displayCategories),
                    contentType = moviesItemContentType(displayCategories),
                ) { index -> categoryItem(this, index) }
            }
        },
    ) {
        Column(Modifier.fillMaxSize()) {
            BelvaLinCatalogueToolbar(
                movieSearchQuery.value,
                { movieSearchQuery.value = it },
                { sortDialogShown = true },
                { filterDialogShown = true },
                sortOption = movieSort,
                filterOption = movieFilter,
                hint = "Search movies…",
            )
            // Copied into locals so the null checks in the branches below smart-cast.
            val loadError = moviesError
            val currentSearchError = searchError
            // Search states are checked only while searching, so a category load error or spinner
            // never masks search results, and the reverse. The catalogue's own loading is checked
            // after both, and the empty message wording follows the search state.
            when {
                searchActive && searchLoading -> BelvaLinDeferredSectionLoading("Loading movies…")
                searchActive && currentSearchError != null -> MoviesMessage("Movies unavailable", currentSearchError)
                !searchActive && moviesLoading -> BelvaLinDeferredSectionLoading("Loading movies…")
                !searchActive && loadError != null -> MoviesMessage("Movies unavailable", loadError)
                catalogueResult.loading -> BelvaLinDeferredSectionLoading("Preparing view…")
                visibleMovies.isEmpty() -> MoviesMessage(
                    if (searchActive) "No movies match your search" else "No movies found",
                    if (searchActive) "Try another title or clear the search." else "Try another category.",
                )
                else -> {
                    val movieItem = MoviesContentMovieItem(
                        visibleMovies,
                        progressByMovieId,
                        favouriteIds,
                        scope,
                        favouriteMovies,
                        favouriteStore,
                        session,
                        watchedMovieIds,
                        favouriteRefreshKey,
                        selectedMovie,
                    )
                    // Adaptive columns fit as many 140 dp cells as the width allows. For example,
                    // 900 dp minus 10 dp padding gives (890 + 14) / (140 + 14), which rounds down
                    // to 5 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(140.dp),
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 5.dp, top = 7.dp, end = 5.dp, bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                    ) {
                        // Movie ids serve as keys, so a card keeps its identity and focus when a
                        // sort or filter reorders the list.
                        items(
                            count = visibleMovies.size,
                            key = MoviesContentItemKey({ it.id }, visibleMovies),
                            contentType = MoviesContentItemContentType({ null }, visibleMovies),
                        ) { index -> movieItem(this, index) }
                    }
                }
            }
        }
    }
}

// Selecting a category clears the search; the category is written only when it changes.
internal fun handleCategoryClick(
    category: XtreamCategory,
    movieSearchQuery: MutableState<String>,
    selectedCategory: MutableState<XtreamCategory?>,
) {
    // Clearing the query first makes the chosen category's own list visible at once, even if that
    // category was already selected.
    movieSearchQuery.value = ""
    // Comparing ids avoids a state write when the same category is chosen again; the loading
    // effect is keyed on the id, so it would not rerun anyway.
    if (selectedCategory.value?.id != category.id) {
        selectedCategory.value = category
    }
}

@Composable
internal fun MovieCategoryItem(
    category: XtreamCategory,
    isSelected: Boolean,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    BelvaLinCategoryRow(
        title = category.name,
        selected = isSelected,
        onClick = onClick,
        focusRequester = focusRequester,
    )
}

@Composable
internal fun MoviePosterCard(
    movie: XtreamMovie,
    progress: BelvaLinPlaybackEntry?,
    isFavourite: Boolean,
    isWatched: Boolean,
    onToggleFavourite: () -> Unit,
    onClick: () -> Unit,
) {
    // The watchlist controller may be absent, in which case no watchlist entry is passed.
    val watchlistEntry = LocalBelvaLinWatchlist.current?.movie(movie)
    // The subtitle joins the non-blank year and rating. For example, "2019" and "7.4" give "2019
    // ·  ★ 7.4", and if both are blank the subtitle is an empty string.
    BelvaLinPosterCard(
        title = movie.name,
        subtitle = listOfNotNull(
            movie.year?.takeIf { it.isNotBlank() },
            movie.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
        ).joinToString("  ·  "),
        imageUrl = movie.posterUrl,
        favourite = isFavourite,
        watched = isWatched,
        // A watched movie shows its mark rather than a partial bar.
        progressFraction = if (isWatched) 0f else progress?.progressFraction ?: 0f,
        onClick = onClick,
        onToggleFavourite = onToggleFavourite,
        key = "movie:${movie.id}",
        watchlistEntry = watchlistEntry,
    )
}

// Details of one movie: artwork, information and the play, resume, watched and favourite actions.
@Composable
private fun MovieDetailsScreen(
    movie: XtreamMovie,
    details: XtreamMovieDetails?,
    progress: BelvaLinPlaybackEntry?,
    favourite: Boolean,
    watched: Boolean,
    loading: Boolean,
    error: String?,
    onPlay: (resume: Boolean) -> Unit,
    onToggleWatched: () -> Unit,
    onToggleFavourite: () -> Unit,
    onBack: () -> Unit,
) {
    // Both the Resume and Play buttons use this requester, so whichever one is shown gets the
    // initial focus when a movie opens.
    val playFocus = remember(movie.id) { FocusRequester() }
    LaunchedEffect(movie.id) { requestBelvaLinFocusAfterComposition(playFocus) }
    // The region name includes the movie id, so each movie's details get their own focus region.
    BelvaLinFocusRegion("movie-details:${movie.id}") {
        Box(Modifier.fillMaxSize()) {
            // The backdrop uses the detail backdrop when there is one, and the poster (from
            // details or from the list item) serves as the fallback image.
            BelvaLinDetailsBackdrop(details?.backdropUrl, details?.posterUrl ?: movie.posterUrl, "Movie backdrop")
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 12.dp, top = 11.dp, end = 12.dp, bottom = 10.dp),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .belvaLinGlassSurface()
                        .padding(18.dp),
                ) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        BelvaLinBackButton("Back to Movies", onClick = onBack)
                        Spacer(modifier = Modifier.weight(1f))
                        // Pairs with a null value are passed as they are, and fields from the
                        // details take priority over the list item's fields.
                        BelvaLinDetailInformationButton(
                            "movie:${movie.id}",
                            details?.name ?: movie.name,
                            listOf(
                                "Overview" to details?.plot,
                                "Release date" to (details?.releaseDate ?: movie.releaseDate),
                                "Duration" to details?.duration,
                                "Rating" to (details?.rating ?: movie.rating),
                                "Genre" to details?.genre,
                                "Director" to details?.director,
                                "Cast" to details?.cast,
                            ),
                        )
                    }
                    Spacer(modifier = Modifier.height(5.dp))
                    Text(
                        text = details?.name ?: movie.name,
                        color = BelvaLinThemedColor(0xFFF7FAFD),
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The year comes from the movie if set, otherwise from the first four
                    // characters of the release date; for example, "2021-03-05" gives "2021".
                    // Missing parts are skipped before joining.
                    val metadata = listOfNotNull(
                        movie.year ?: details?.releaseDate?.take(4),
                        details?.duration,
                        (details?.rating ?: movie.rating)?.let { "★ $it" },
                        details?.genre,
                    ).joinToString("   •   ")
                    // While loading, or after a failure, the metadata and plot are hidden and only
                    // the status line shows.
                    when {
                        loading -> Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.width(12.dp).height(12.dp),
                                color = BelvaLinThemedColor(0xFF86C8F6),
                                strokeWidth = 1.5.dp,
                            )
                            Spacer(modifier = Modifier.width(7.dp))
                            Text(text = "Loading movie information\u2026", color = secondaryText, fontSize = 9.sp)
                        }
                        error != null -> Text(text = error, color = BelvaLinThemedColor(0xFFF0AAB1), fontSize = 9.sp)
                        else -> {
                            if (metadata.isNotBlank()) {
                                Text(text = metadata, color = BelvaLinThemedColor(0xFFB2C2CE), fontSize = 12.sp, maxLines = 1)
                            }
                            // A blank plot is treated as no plot, so no spacer or empty text is
                            // added.
                            details?.plot?.takeUnless { it.isBlank() }?.let { plot ->
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(text = plot, color = BelvaLinThemedColor(0xFFD0D9E0), fontSize = 12.sp, lineHeight = 16.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    // A saved position is offered as Resume, with Start Over beside it; a watched
                    // movie has no resume point and simply plays again.
                    val resumeAt = progress?.positionMs?.takeIf { it > 0L && !watched }
                    // When resumeAt is set, the primary focused action is Resume; otherwise it is
                    // Play. The Watched and Favourite actions follow in both cases.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (resumeAt != null) {
                            BelvaLinActionButton(
                                text = "Resume ${formatEpisodeResumeTime(resumeAt)}",
                                onClick = { onPlay(true) },
                                primary = true,
                                focusRequester = playFocus,
                                testTag = "movie-resume",
                            )
                            BelvaLinActionButton(text = "Start Over", onClick = { onPlay(false) }, testTag = "movie-start-over")
                        } else {
                            BelvaLinActionButton(
                                text = "Play",
                                onClick = { onPlay(false) },
                                primary = true,
                                focusRequester = playFocus,
                                testTag = "movie-play",
                            )
                        }
                        // The label and the selected state both follow the watched flag, so the
                        // button shows the current state and clicking it toggles that state.
                        BelvaLinActionButton(
                            text = if (watched) "Watched" else "Mark Watched",
                            onClick = onToggleWatched,
                            selected = watched,
                            focusKey = "movie-watched",
                        )
                        BelvaLinActionButton(
                            text = if (favourite) "Favourite" else "Add Favourite",
                            onClick = onToggleFavourite,
                            selected = favourite,
                            focusKey = "movie-favourite",
                        )
                    }
                }
            }
        }
    }
}

/**
 * The message kind is chosen from the title text, so messages with the same title are always shown
 * in the same way.
 */
@Composable
private fun MoviesMessage(title: String, message: String) {
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
    )
}
