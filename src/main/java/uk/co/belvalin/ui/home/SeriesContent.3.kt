/*
 * Shows a TV series browser with a category list on the left and a poster grid on the right, plus
 * search, sort and filter controls. On a category change, series for the first page of categories
 * load in parallel with staggered starts. Each successful result is merged into one item list that
 * is de-duplicated by stableId. A trimmed query of two or more characters instead calls the pool
 * client's searchSeries, scoped to the selected category. Both paths go through
 * filterSeriesForDisplay and then BelvaLinCatalogueDisplay.sortAndFilter before the grid is built,
 * and most state is remembered per session, so a new session starts from empty.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamSession

@Composable
internal fun SeriesContent(
    session: XtreamSession,
    store: BelvaLinSeriesFavouriteStore,
    loadSeriesInfo: suspend (String) -> Result<XtreamSeriesInfo>,
    clientEvents: BelvaLinClientEventBus,
    onSeriesSelected: (XtreamSeries) -> Unit,
    categories: List<XtreamCategory>,
    isCategoryListLoading: Boolean = false,
    initialCategoryId: String? = null,
    catalogueSearchQuery: String? = null,
    modifier: Modifier = Modifier,
    onCategoryChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // One cache per session, fetched again only when the session changes; the item-count effect
    // below writes to it.
    val categoryCache = remember(session) { XtreamSeriesCategoryListCache.forSession(session) }
    // Rebuilt on every recomposition, but remember compares keys with equals, so catalogueResult
    // recomputes only when the favourite ids actually change.
    val favouriteIds = store.favourites.map { it.stableId }.toSet()
    var selectedCategory by remember(session) { mutableStateOf<XtreamCategory?>(null) }
    var items by remember(session) { mutableStateOf(emptyList<XtreamSeries>()) }
    var isLoading by remember(session) { mutableStateOf(false) }
    var isLoaded by remember(session) { mutableStateOf(false) }
    var error by remember(session) { mutableStateOf<String?>(null) }
    // Seeded once per session from catalogueSearchQuery, while debouncedSearchQuery starts empty,
    // so no search request runs until the field reports a change; the field sets both values
    // together.
    var searchQuery by remember(session) { mutableStateOf(catalogueSearchQuery.orEmpty()) }
    var debouncedSearchQuery by remember(session) { mutableStateOf("") }
    // Also keyed on catalogueSearchQuery, so a new external query starts with no results, no error
    // and no spinner.
    var searchResults by remember(session, catalogueSearchQuery) {
        mutableStateOf<List<XtreamSeries>>(emptyList())
    }
    var isSearching by remember(session, catalogueSearchQuery) { mutableStateOf(false) }
    var searchError by remember(session, catalogueSearchQuery) { mutableStateOf<String?>(null) }
    var sortOption by remember(session) { mutableStateOf(BelvaLinCatalogueSort.DEFAULT) }
    var filterOption by remember(session) { mutableStateOf(BelvaLinCatalogueFilter.ALL) }
    var showSortMenu by remember(session) { mutableStateOf(false) }
    var showFilterMenu by remember(session) { mutableStateOf(false) }
    // Null when initialCategoryId is null or matches no category; the effect below then leaves
    // selection to the default-selection effect.
    val initialCategory = remember(session, categories, initialCategoryId) {
        categories.firstOrNull { it.id == initialCategoryId }
    }
    // Also runs on first composition. It clears the loaded items and search output but leaves
    // isLoading as it was.
    LaunchedEffect(initialCategoryId, catalogueSearchQuery) {
        selectedCategory = initialCategory
        items = emptyList()
        isLoaded = false
        error = null
        debouncedSearchQuery = ""
        searchResults = emptyList()
        searchError = null
        isSearching = false
    }
    // Restarts whenever the search text changes and cancels the previous run, so only the latest
    // query can write results. For example, " a " trims to "a" with length 1, which clears the
    // results without a request.
    LaunchedEffect(debouncedSearchQuery) {
        val q = debouncedSearchQuery.trim()
        if (q.length < 2) {
            searchResults = emptyList()
            searchError = null
            isSearching = false
            return@LaunchedEffect
        }

        isSearching = true
        searchError = null
        try {
            val client = XtreamAccountPoolFactory.forSession(session).requestClient()
            searchResults =
                client.searchSeries(
                    query = q,
                    categoryId = selectedCategory?.id,
                    limit = 600,
                ).getOrThrow()
            isSearching = false
        } catch (error: Throwable) {
            // Cancellation is rethrown so that a search superseded by newer text ends quietly
            // instead of showing an error message.
            if (error is CancellationException) throw error
            searchError = error.message ?: "Could not search series"
            isSearching = false
        }
    }
    // Until a load has succeeded, the raw list is passed through unfiltered; after that it is
    // narrowed to the selected category. store.loadError is only a key that forces a recompute.
    val baseItems =
        remember(items, selectedCategory?.id, store.loadError) {
            if (!isLoaded || items.isEmpty()) {
                items
            } else {
                filterSeriesForDisplay(
                    items = items,
                    categories = listOfNotNull(selectedCategory),
                    clientEvents = clientEvents,
                )
            }
        }
    // Search results are narrowed to the selected category again, in addition to the categoryId
    // already passed to searchSeries.
    val searchScoped =
        remember(searchResults, selectedCategory?.id) {
            if (searchResults.isEmpty()) {
                searchResults
            } else {
                filterSeriesForDisplay(
                    items = searchResults,
                    categories = listOfNotNull(selectedCategory),
                    clientEvents = clientEvents,
                )
            }
        }
    // The two-character threshold matches the search effect. Sorting happens before distinctBy, so
    // among items sharing a display key the first after sorting is kept.
    val displayBase =
        remember(baseItems, searchScoped, debouncedSearchQuery) {
            val q = debouncedSearchQuery.trim()
            when {
                q.length >= 2 ->
                    searchScoped
                        .sortedWith { a, b -> seriesMediaDisplaySort(a, b) }
                        .distinctBy { seriesMediaDisplayKey(it) }

                else -> baseItems
            }
        }
    // Recomputed only when the filter, sort, base list or favourite ids change; searchSeries
    // supplies the text that each item is matched against.
    val catalogueResult =
        remember(filterOption, sortOption, displayBase, favouriteIds) {
            BelvaLinCatalogueDisplay.sortAndFilter(
                items = displayBase,
                filter = filterOption,
                sort = sortOption,
                isFavourite = { item -> favouriteIds.contains(item.stableId) },
                searchText = searchSeries,
            )
        }
    val filteredItems = catalogueResult.items
    // Writes at most one entry, the selected category id mapped to 1, and only when that category
    // has items after title de-duplication. For example, 30 titles in category "12" store {"12" to
    // 1}. The write runs on the IO dispatcher.
    LaunchedEffect(items, selectedCategory?.id, isLoaded, store.loadError) {
        if (!isLoaded || items.isEmpty()) return@LaunchedEffect
        val categoryCountById =
            items
                .filter { it.categoryId == selectedCategory?.id }
                .distinctBy { seriesMediaEviction(it).canonicalTitle.lowercase() }
                .associate { item -> item.categoryId to 1 }
        withContext(Dispatchers.IO) {
            categoryCache.store(session, categoryCountById)
        }
    }
    // Restarts on any change to the category list or the selection, which cancels loads still in
    // flight from the previous run.
    LaunchedEffect(categories, selectedCategory?.id) {
        if (categories.isEmpty()) return@LaunchedEffect

        coroutineScope {
            isLoading = true
            error = null
            // With no selection, the list and flags are cleared, but the category loads below
            // still run and can fill items.
            if (selectedCategory == null) {
                items = emptyList()
                isLoading = false
                isLoaded = false
                error = null
            }
            // Only the first CATALOGUE_PAGE_SIZE categories are requested. Each start is delayed
            // by its index times REQUEST_STAGGER_MS, capped at 8,000 ms, so index 0 starts at once
            // and any later index waits at most 8 seconds.
            categories.take(BelvaLinCategoryLoadPolicy.CATALOGUE_PAGE_SIZE).mapIndexed { index, category ->
                async {
                    delay((index * BelvaLinCategoryLoadPolicy.REQUEST_STAGGER_MS).coerceAtMost(8_000L))
                    val result =
                        withContext(Dispatchers.IO + SupervisorJob()) {
                            // A pool account runs the listing request; map applies filtering only
                            // to a success, and a failure passes through unchanged.
                            XtreamAccountPoolFactory.forSession(session).runWithAccount { client ->
                                client.listSeries(category.id)
                            }.map { list ->
                                filterSeriesForDisplay(
                                    items = list,
                                    categories = listOf(category),
                                    clientEvents = clientEvents,
                                ).distinctBy { series ->
                                    seriesMediaEviction(series).canonicalTitle.lowercase()
                                }
                            }
                        }
                    // The category travels with its result so that a failure can be matched
                    // against the current selection.
                    result to category
                }
            }
                .awaitAll()
                .forEach { (result, category) ->
                    result.onSuccess { categoryItems ->
                        items =
                            (items + categoryItems)
                                .distinctBy { it.stableId }
                        // Results are merged only after every request finishes, in category order,
                        // and the first stableId seen wins. Any one success marks the view loaded.
                        isLoading = false
                        isLoaded = true
                    }.onFailure { err ->
                        if (category.id == selectedCategory?.id) {
                            // Only a failure of the selected category is shown; failures of other
                            // categories are dropped.
                            error = err.message ?: "Could not load shows"
                            isLoading = false
                            isLoaded = true
                        }
                    }
                }
        }
    }
    // Updated from the grid's selection callback; unlike most state here it is not keyed on the
    // session.
    var lastSelectedIndex by remember { mutableIntStateOf(0) }
    val categoryListState = rememberBelvaLinLazyListState("series:categories")
    // Passes the latest callback into the list state whenever it changes; the dispose effect below
    // clears it when this content leaves composition.
    LaunchedEffect(onCategoryChanged) { categoryListState.onCategoryContextChanged = onCategoryChanged }
    DisposableEffect(categoryListState) { onDispose { categoryListState.onCategoryContextChanged = null } }
    // Picks a default only while nothing is selected and categories exist.
    LaunchedEffect(session, categories, selectedCategory?.id) {
        if (selectedCategory != null) return@LaunchedEffect
        if (categories.isEmpty()) return@LaunchedEffect
        // A pending index is applied after 300 ms and shifted by one. For example, pending 4 with
        // 10 categories selects index 5, and pending 9 is clamped to 9. The non-empty check above
        // keeps lastIndex at 0 or more.
        val pendingIndex = consumePendingCategoryIndex("side:series")
        if (pendingIndex != null) {
            kotlinx.coroutines.delay(300)
            val seriesRestoreIndex = (pendingIndex + 1).coerceIn(0, categories.lastIndex)
            selectedCategory = categories.getOrNull(seriesRestoreIndex)
            return@LaunchedEffect
        }
        // With no pending index, the first category is selected.
        if (categories.getOrNull(0) != null) {
            selectedCategory = categories.getOrNull(0)
        }
    }
    // Search mode follows any non-blank typed text, but results need two trimmed characters, so a
    // single character shows the prompt instead of results.
    val searchText = debouncedSearchQuery.trim()
    val isSearchMode = searchQuery.isNotBlank()
    val hasSearchQuery = searchText.length >= 2
    Box(modifier = modifier.fillMaxSize()) {
        Row(modifier = Modifier.fillMaxSize()) {
            CategoryListContent(focusState = categoryListState, items = categories, isLoading = isCategoryListLoading, cacheScope = "series", selectedCategoryId = selectedCategory?.id, onSelected = { category ->
                selectedCategory = category
            })
            // The settle key tracks search mode or the selected category; content settles once loading ends.
            Column(modifier = Modifier.fillMaxSize().belvaLinContentSettle(if (isSearchMode) "__belvalin_series_search__" else selectedCategory?.id, if (hasSearchQuery) !isSearching else !isLoading)) {
                Row(modifier = Modifier.fillMaxWidth().height(28.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = if (isSearchMode) "Search Series" else selectedCategory?.name ?: "Series", color = primaryText, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(modifier = Modifier.weight(1f))
                    BelvaLinSectionSearchField(query = searchQuery, hint = "Search series…", onQueryChange = { next -> searchQuery = next; debouncedSearchQuery = next })
                    Spacer(modifier = Modifier.width(6.dp))
                    BelvaLinSectionToolButton(label = "Sort", value = sortOption.shortName, active = sortOption != BelvaLinCatalogueSort.DEFAULT, onClick = { showSortMenu = !showSortMenu }, modifier = Modifier.width(76.dp))
                    Spacer(modifier = Modifier.width(5.dp))
                    BelvaLinSectionToolButton(label = "Filter", value = filterOption.shortName, active = filterOption != BelvaLinCatalogueFilter.ALL, onClick = { showFilterMenu = !showFilterMenu }, modifier = Modifier.width(92.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    // Status priority runs from the too-short prompt to searching, then the result
                    // count, then loading, and finally the show count.
                    Text(text = if (isSearchMode && !hasSearchQuery) {
                        "2+ characters"
                    } else if (hasSearchQuery && isSearching) { "Searching…" } else if (hasSearchQuery && searchError == null) { "${filteredItems.size} results" } else if (isLoading && (isLoaded || items.isEmpty())) { "Loading…" } else { "${filteredItems.size} shows" }, color = tertiaryText, fontSize = 9.sp, fontWeight = FontWeight.Medium)
                }
                Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(Brush.horizontalGradient(listOf(BelvaLinThemedColor(0x607A9BB4), BelvaLinThemedColor(0x207A9BB4), Color.Transparent))))
                Spacer(modifier = Modifier.height(4.dp))
                // Branch order matters: the sort/filter preparation state comes first, search
                // states are checked before category-load states, and an empty filtered list is
                // reported only after the other cases are ruled out.
                if (catalogueResult.loading) {
                    BelvaLinDeferredSectionLoading(text = "Preparing view…")
                } else if (isSearchMode && !hasSearchQuery) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "Enter at least 2 characters to search all series.", color = secondaryText, fontSize = 10.sp)
                    }
                } else if (hasSearchQuery && isSearching) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        SeriesLoading(message = "Searching series…")
                    }
                } else if (hasSearchQuery && searchError != null) {
                    SeriesMessage(title = "Series search unavailable", detail = searchError ?: "")
                } else if (hasSearchQuery && searchResults.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "No series found for \"$searchText\".", color = secondaryText, fontSize = 10.sp)
                    }
                } else if (hasSearchQuery && searchResults.isNotEmpty() && filteredItems.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "No series search results match the selected filter.", color = secondaryText, fontSize = 10.sp)
                    }
                } else if (!hasSearchQuery && isLoading && (isLoaded || items.isEmpty())) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        SeriesLoading(message = "Loading shows…")
                    }
                } else if (!hasSearchQuery && error != null) {
                    SeriesMessage(title = "Unable to load this category", detail = error ?: "")
                } else if (!hasSearchQuery && items.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "No shows available in this category.", color = secondaryText, fontSize = 10.sp)
                    }
                } else if (filteredItems.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(text = "No series in this view match the selected filter.", color = secondaryText, fontSize = 10.sp)
                    }
                } else {
                    // Changing the sort or filter starts a new composition group, so the grid and
                    // its remembered scroll state are created afresh.
                    key(sortOption, filterOption) {
                        // The grid builder is remembered so the lambda passed to LazyVerticalGrid
                        // changes only when its inputs do. It records the last selected index into
                        // state.
                        val gridContent = remember<LazyGridScope.() -> Unit>(filteredItems, favouriteIds, scope, loadSeriesInfo, store, session, onSeriesSelected) { builder@{
                            buildSeriesGrid(list = filteredItems, favouriteIds = favouriteIds, scope = scope, loadSeriesInfo = loadSeriesInfo, store = store, session = session, onSeriesSelected = onSeriesSelected, onLastSelectedIndex = { index -> lastSelectedIndex = index }, focusState = categoryListState)
                        } }
                        // Adaptive columns fit as many 140 dp-minimum cells as the width allows,
                        // with 14 dp gaps both ways.
                        LazyVerticalGrid(contentPadding = PaddingValues(start = 5.dp, top = 7.dp, end = 5.dp, bottom = 8.dp), modifier = Modifier.fillMaxSize(), columns = GridCells.Adaptive(140.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), userScrollEnabled = true, content = gridContent)
                    }
                }
            }
        }
    }
}

/**
 * Joins name, genre, release date, rating and category name with spaces, so a search term can
 * match any of these fields.
 */
private val searchSeries: (XtreamSeries) -> String = { item ->
    listOf(item.name, item.genre, item.releaseDate, item.rating, item.categoryName).joinToString(" ")
}

private val belvaLinContentLoadResumeTimes = mutableMapOf<String, Long>()
