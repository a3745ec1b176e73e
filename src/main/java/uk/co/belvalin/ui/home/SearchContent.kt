/*
 * Renders the TV search screen for an Xtream-style IPTV session and a media-server session, either
 * of which may be absent. Typing only changes the draft query held by the caller. Pressing Search
 * or the keyboard's search action copies the draft into a submitted query and bumps a counter, and
 * an effect keyed on those values reruns the search for the selected source. The effect stores
 * results, loading flags and failure messages in local state, which the screen passes to one of
 * three grids: IPTV only, media server only, or a merged grid that groups matching titles from
 * both sources and lets the user pick a version from a menu. D-pad focus links tie the source
 * tabs, field, Search button and filters together, and the merged grid announces its result count
 * to screen readers.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinSearchCandidate
import uk.co.belvalin.data.iptv.BelvaLinSearchClient
import uk.co.belvalin.data.iptv.BelvaLinSearchGroup
import uk.co.belvalin.data.iptv.BelvaLinSearchKind
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry
import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerMediaKind
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.groupBelvaLinSearchCandidates
import uk.co.belvalin.data.iptv.searchBelvaLinSources

// Search screen: keeps the search state, runs the searches and lays out the source tabs,
// the query field, the filters and the results.
@Composable
internal fun SearchContent(
    iptvSession: XtreamSession?,
    mediaServerSession: MediaServerSession?,
    query: String,
    onQueryChange: (String) -> Unit,
    selectedSource: BelvaLinSearchSource,
    onSourceChange: (BelvaLinSearchSource) -> Unit,
    onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit,
    onOpenMediaServerItem: (MediaServerMediaItem) -> Unit,
) {
    // Read during composition because the IPTV search calls in the effect below need a Context,
    // and they run in a coroutine outside composition.
    val context = LocalContext.current
    // Holds the query that was last sent. It is saveable, so it survives recreation. It starts
    // from the draft, so a screen that opens with a draft of two or more non-blank characters
    // searches it at once without a press.
    var submittedQuery by rememberSaveable { mutableStateOf(query) }
    // Bumped on every submit so that submitting the same query again re-runs the search.
    var submitTabStop by remember { mutableIntStateOf(0) }
    // The overall flag that makes the results box show the centred loading state instead of any
    // grid or error.
    var isLoading by remember { mutableStateOf(false) }
    // Per-source flags, used only by the all-sources search, so the merged grid can say which
    // source is still running and hold back its spoken summary until both finish.
    var iptvIsLoading by remember { mutableStateOf(false) }
    var mediaServerIsLoading by remember { mutableStateOf(false) }
    // The notice shown above merged results when exactly one of the two sources failed. It is
    // reset at the start of every search so an old notice never outlives a new search.
    var combinedFailure by remember { mutableStateOf<String?>(null) }
    // A failure of the whole search: the single selected source failed, or both failed in
    // all-sources mode. Because the results box checks it before any grid, it replaces the results
    // entirely.
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the session, so connecting a different IPTV account starts from empty results
    // rather than showing the old account's matches.
    var iptvResults by remember(iptvSession) { mutableStateOf(IptvSearchResults(emptyList(), emptyList(), emptyList())) }
    // Keyed on the session for the same reason: a new media-server session starts with an empty
    // list.
    var mediaServerResults by remember(mediaServerSession) { mutableStateOf<List<MediaServerMediaItem>>(emptyList()) }
    // Both filters are saveable and are not keys of the search effect. Changing a filter only
    // refilters results already held and never sends a new search.
    var iptvFilter by rememberSaveable { mutableStateOf(IptvSearchFilter.ALL) }
    var mediaServerFilter by rememberSaveable { mutableStateOf(MediaServerSearchFilter.ALL) }
    // Keeps the selected source consistent with the connected sessions. When only one session
    // exists, a choice of All, or of the missing source, moves to the one that is connected. For
    // example, if IPTV is selected, the IPTV session is null and a media-server session exists,
    // the selection becomes MEDIA_SERVER. With both sessions or with neither, the selection is
    // left alone.
    LaunchedEffect(iptvSession, mediaServerSession, selectedSource) {
        when {
            selectedSource == BelvaLinSearchSource.ALL && iptvSession == null && mediaServerSession != null -> onSourceChange(BelvaLinSearchSource.MEDIA_SERVER)
            selectedSource == BelvaLinSearchSource.ALL && mediaServerSession == null && iptvSession != null -> onSourceChange(BelvaLinSearchSource.IPTV)
            selectedSource == BelvaLinSearchSource.IPTV && iptvSession == null && mediaServerSession != null -> onSourceChange(BelvaLinSearchSource.MEDIA_SERVER)
            selectedSource == BelvaLinSearchSource.MEDIA_SERVER && mediaServerSession == null && iptvSession != null -> onSourceChange(BelvaLinSearchSource.IPTV)
        }
    }
    // Reruns whenever the submitted text, the submit counter, the source or either session
    // changes. Compose cancels the previous run when a key changes, so switching tabs mid-search
    // restarts the search for the new source.
    LaunchedEffect(submittedQuery, submitTabStop, selectedSource, iptvSession, mediaServerSession) {
        // The limit is two characters after trimming. For example, " a " trims to "a", of length
        // 1, so the effect only clears the loading and error flags and stops. Results already in
        // state are left as they are.
        val normalised = submittedQuery.trim()
        if (normalised.length < 2) {
            isLoading = false
            error = null
            return@LaunchedEffect
        }
        // Cleared before loading starts, so a partial-failure notice from an earlier all-sources
        // search does not show beside new results.
        combinedFailure = null
        isLoading = true
        error = null
        when (selectedSource) {
            // Both result holders are emptied first, so the merged grid fills in source by source
            // as each search completes instead of mixing old and new matches.
            BelvaLinSearchSource.ALL -> {
                iptvResults = IptvSearchResults(emptyList(), emptyList(), emptyList())
                mediaServerResults = emptyList()
                // A source with no session is never marked as loading; its wrapper search returns
                // an empty success immediately.
                iptvIsLoading = iptvSession != null
                mediaServerIsLoading = mediaServerSession != null
                // searchBelvaLinSources runs both wrapper searches. Each completion callback
                // clears that source's flag and stores its result, or an empty default when it
                // failed. A successful completion lifts the overall spinner, so one source's
                // results can show while the other is still running. The returned outcome carries
                // the final lists and a failure flag per source.
                val outcome = searchBelvaLinSources(
                    iptvSearch = { searchCombined(iptvSession, context, normalised) },
                    mediaServerSearch = { searchMediaServerCombined(mediaServerSession, normalised) },
                    onIptvComplete = { result -> iptvIsLoading = false; iptvResults = result.getOrDefault(IptvSearchResults(emptyList(), emptyList(), emptyList())); if (result.isSuccess) isLoading = false },
                    onMediaServerComplete = { result -> mediaServerIsLoading = false; mediaServerResults = result.getOrDefault(emptyList()); if (result.isSuccess) isLoading = false },
                )
                // The outcome's lists overwrite whatever the callbacks stored, so the final state
                // always matches the outcome.
                iptvResults = outcome.iptv
                mediaServerResults = outcome.mediaServer
                // When both sources fail, the error replaces the grid. When only one fails, the
                // other's results stay visible and combinedFailure feeds the notice line. When
                // neither fails, no message is set.
                when {
                    outcome.iptvFailed && outcome.mediaServerFailed -> error = "Neither source could be searched. Check your connections, then press Search to retry."
                    outcome.iptvFailed -> combinedFailure = "IPTV is unavailable. Showing media-server results. Press Search to retry."
                    // Uses the provider's display name when the session has one; otherwise it uses
                    // "Media Server".
                    outcome.mediaServerFailed -> combinedFailure = "${mediaServerSession?.provider?.displayName ?: "Media Server"} is unavailable. Showing IPTV results. Press Search to retry."
                }
                // Needed because when both sources fail, neither completion callback clears the
                // overall flag.
                isLoading = false
            }
            // Single-source IPTV search. On success the results replace the old ones. On failure
            // the old results stay in state but are hidden, because the error branch of the
            // results box comes first.
            BelvaLinSearchSource.IPTV -> {
                val activeSession = iptvSession
                // The source-fixing effect normally moves the choice away from a missing session;
                // this guard stops here if it has not done so yet.
                if (activeSession == null) {
                    isLoading = false
                    return@LaunchedEffect
                }
                // The exception's message becomes the error text, with a fixed fallback when the
                // message is null.
                BelvaLinSearchClient.searchIptv(context, activeSession, normalised)
                    .onSuccess { iptvResults = it }
                    .onFailure { error = it.message ?: "Unable to search the IPTV library." }
                isLoading = false
            }
            // Single-source media-server search, handled like the IPTV branch: results replace the
            // old list on success, and the error hides them on failure.
            BelvaLinSearchSource.MEDIA_SERVER -> {
                val activeSession = mediaServerSession
                if (activeSession == null) {
                    isLoading = false
                    return@LaunchedEffect
                }
                BelvaLinSearchClient.searchMediaServer(activeSession, normalised)
                    .onSuccess { mediaServerResults = it }
                    .onFailure { error = it.message ?: "Unable to search Media Server." }
                isLoading = false
            }
        }
    }
    // Remembered per draft text, so the lambda always copies the current draft. It assigns
    // submittedQuery and bumps the counter. The counter change alone is enough to change the
    // effect's keys when the text matches the last search, so a retry searches again.
    val submitSearch = remember(query) {
        {
            submittedQuery = query
            submitTabStop++
        }
    }
    // Lists IPTV first, then the media server. An empty list gives the "no sources" message, and
    // only a size of two shows the source tabs.
    val connectedSources = buildList {
        if (iptvSession != null) add(BelvaLinSearchSource.IPTV)
        if (mediaServerSession != null) add(BelvaLinSearchSource.MEDIA_SERVER)
    }
    // searchFieldFocus is attached to the text field and searchTabFocus to the Search button. The
    // tabs and filters route focus to the field through the first, and the field and button point
    // at each other with both.
    val searchFieldFocus = remember { FocusRequester() }
    val searchTabFocus = remember { FocusRequester() }
    // Keyed on Unit, so it runs once per entry into composition. It hands the field's requester to
    // requestBelvaLinFocusAfterComposition so the remote starts in the search box.
    LaunchedEffect(Unit) {
        requestBelvaLinFocusAfterComposition(searchFieldFocus)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The tabs appear only when both sources are connected. With one source, the effect above
        // has already fixed the selection, so there is nothing to choose.
        if (connectedSources.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // Pressing down from any of the three tabs moves focus straight to the search
                // field.
                SearchTabButton("All sources", selectedSource == BelvaLinSearchSource.ALL, Modifier.focusProperties { down = searchFieldFocus }) {
                    onSourceChange(BelvaLinSearchSource.ALL)
                }
                SearchTabButton("IPTV", selectedSource == BelvaLinSearchSource.IPTV, Modifier.focusProperties { down = searchFieldFocus }) {
                    onSourceChange(BelvaLinSearchSource.IPTV)
                }
                SearchTabButton("Media Server", selectedSource == BelvaLinSearchSource.MEDIA_SERVER, Modifier.focusProperties { down = searchFieldFocus }) {
                    onSourceChange(BelvaLinSearchSource.MEDIA_SERVER)
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The weight gives the field all the row width left after the Search button.
            Box(modifier = Modifier.weight(1f)) {
                // The draft goes out through onQueryChange on every keystroke; searching waits for
                // onSearch.
                BelvaLinSearchTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    focusRequester = searchFieldFocus,
                    modifier = Modifier
                        .focusRequester(searchFieldFocus)
                        .focusProperties { right = searchTabFocus },
                    onSearch = { submitSearch() },
                )
            }
            // Enabled only while the trimmed draft has at least two characters, the same limit the
            // keyboard action and the search effect use.
            SearchActionButton(
                text = "Search",
                enabled = query.trim().length >= 2,
                modifier = Modifier.focusRequester(searchTabFocus).focusProperties { left = searchFieldFocus },
                onClick = { submitSearch() },
            )
        }
        Spacer(Modifier.height(8.dp))

        // All-sources mode reuses the IPTV filter set: All, Live TV, Movies and Series. The
        // media-server filter set applies only when the media-server tab is selected.
        when (selectedSource) {
            BelvaLinSearchSource.IPTV, BelvaLinSearchSource.ALL -> Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pressing up from any filter returns focus to the search field, skipping the
                // tabs.
                SearchFilterButton("All", iptvFilter == IptvSearchFilter.ALL, Modifier.focusProperties { up = searchFieldFocus }) {
                    iptvFilter = IptvSearchFilter.ALL
                }
                SearchFilterButton("Live TV", iptvFilter == IptvSearchFilter.LIVE_TV, Modifier.focusProperties { up = searchFieldFocus }) {
                    iptvFilter = IptvSearchFilter.LIVE_TV
                }
                SearchFilterButton("Movies", iptvFilter == IptvSearchFilter.MOVIES, Modifier.focusProperties { up = searchFieldFocus }) {
                    iptvFilter = IptvSearchFilter.MOVIES
                }
                SearchFilterButton("Series", iptvFilter == IptvSearchFilter.SERIES, Modifier.focusProperties { up = searchFieldFocus }) {
                    iptvFilter = IptvSearchFilter.SERIES
                }
            }
            BelvaLinSearchSource.MEDIA_SERVER -> Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Pressing up from any of these filters also returns to the search field; the
                // choice only changes which media-server kinds the grid keeps.
                SearchFilterButton("All", mediaServerFilter == MediaServerSearchFilter.ALL, Modifier.focusProperties { up = searchFieldFocus }) {
                    mediaServerFilter = MediaServerSearchFilter.ALL
                }
                SearchFilterButton("Movies", mediaServerFilter == MediaServerSearchFilter.MOVIES, Modifier.focusProperties { up = searchFieldFocus }) {
                    mediaServerFilter = MediaServerSearchFilter.MOVIES
                }
                SearchFilterButton("Shows", mediaServerFilter == MediaServerSearchFilter.SHOWS, Modifier.focusProperties { up = searchFieldFocus }) {
                    mediaServerFilter = MediaServerSearchFilter.SHOWS
                }
                SearchFilterButton("Videos", mediaServerFilter == MediaServerSearchFilter.VIDEOS, Modifier.focusProperties { up = searchFieldFocus }) {
                    mediaServerFilter = MediaServerSearchFilter.VIDEOS
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // The weight gives the results area the rest of the column's height below the controls.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The branches are tested in order: no sources, a short submitted query, loading,
            // error, then the grid for the selected source. An error therefore shows only after
            // loading has been cleared.
            when {
                connectedSources.isEmpty() -> SearchMessage("No media sources connected", "Connect IPTV or a Media Server from Accounts to use Search.")
                submittedQuery.length < 2 -> SearchMessage("Search your media", "Enter at least two characters, then press Search.")
                isLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    BelvaLinLoadingState(
                        text = when (selectedSource) {
                            BelvaLinSearchSource.IPTV -> "Searching IPTV…"
                            BelvaLinSearchSource.ALL -> "Searching all sources…"
                            else -> "Searching Media Server…"
                        },
                    )
                }
                // orEmpty only satisfies the type; this branch is reached only when error is not
                // null.
                error != null -> SearchMessage("Search unavailable", error.orEmpty())
                // Receives the submitted query rather than the draft, so the header names the
                // query that produced these results even while the user edits the field.
                selectedSource == BelvaLinSearchSource.IPTV -> IptvSearchResultsGrid(iptvResults, iptvFilter, submittedQuery, onOpenLiveTv, onOpenMovie, onOpenSeries)
                // Merged grid. A partial-failure notice takes precedence over the "searching"
                // notice; when neither applies, no notice is passed.
                selectedSource == BelvaLinSearchSource.ALL -> AllSourcesSearchResultsGrid(
                    results = iptvResults,
                    serverResults = mediaServerResults,
                    serverSession = mediaServerSession,
                    filter = iptvFilter,
                    query = submittedQuery,
                    partialFailureMessage = combinedFailure ?: when {
                        // When both sources are still running, IPTV is named first.
                        iptvIsLoading -> "Searching IPTV…"
                        mediaServerIsLoading -> "Searching ${mediaServerSession?.provider?.displayName ?: "Media Server"}…"
                        else -> null
                    },
                    searching = iptvIsLoading || mediaServerIsLoading,
                    onOpenLiveTv = onOpenLiveTv,
                    onOpenMovie = onOpenMovie,
                    onOpenSeries = onOpenSeries,
                    onOpenServerItem = onOpenMediaServerItem,
                )
                else -> MediaServerSearchResultsGrid(mediaServerSession, mediaServerResults, mediaServerFilter, submittedQuery, onOpenMediaServerItem)
            }
        }
    }
}

private fun createSearchTextState(initial: String): MutableState<String> =
    mutableStateOf(initial.trim())

private fun MutableState<String>.readSearchQuery(): String = value

private var MutableState<String>.searchText: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableIntState.searchCount: Int
    get() = intValue
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.isOpen: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<Boolean>.isExpanded: Boolean
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.pendingQuery: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<String>.submittedQuery: String
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<IptvSearchResults>.iptvResults: IptvSearchResults
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<List<MediaServerMediaItem>>.mediaServerResults: List<MediaServerMediaItem>
    get() = value
    set(newValue) {
        value = newValue
    }

private var MutableState<IptvSearchFilter>.selectedIptvFilter: IptvSearchFilter
    get() = value
    set(newValue) {
        value = newValue
    }

private fun createIptvFilterState(): MutableState<IptvSearchFilter> =
    mutableStateOf(IptvSearchFilter.ALL)

private var MutableState<MediaServerSearchFilter>.selectedMediaServerFilter:
    MediaServerSearchFilter
    get() = value
    set(newValue) {
        value = newValue
    }

private fun createMediaServerFilterState(): MutableState<MediaServerSearchFilter> =
    mutableStateOf(MediaServerSearchFilter.ALL)

// Stores the trimmed query and bumps the search counter; returns the counter value before the bump.
private fun MutableState<String>.submitSearchQuery(
    rawQuery: String,
    searchCount: MutableIntState
): Int {
    searchText = rawQuery.trim()
    val previousCount = searchCount.searchCount
    searchCount.searchCount = previousCount + 1
    return previousCount
}

private fun tabAllFocusDown(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.down = searchFocusRequester
}

private fun tabAllSelect(select: (BelvaLinSearchSource) -> Unit) =
    select(BelvaLinSearchSource.ALL)

private fun tabIptvFocusDown(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.down = searchFocusRequester
}

private fun tabIptvSelect(select: (BelvaLinSearchSource) -> Unit) =
    select(BelvaLinSearchSource.IPTV)

private fun tabMediaServerFocusDown(
    searchFocusRequester: FocusRequester,
    properties: FocusProperties
) {
    properties.down = searchFocusRequester
}

private fun tabMediaServerSelect(select: (BelvaLinSearchSource) -> Unit) =
    select(BelvaLinSearchSource.MEDIA_SERVER)

private fun searchFieldFocusRight(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.right = searchFocusRequester
}

private fun searchFieldRightAction(action: () -> Unit) = action()

private fun searchFieldFocusLeft(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.left = searchFocusRequester
}

private fun searchFieldLeftAction(action: () -> Unit) = action()

private fun filterAllFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterAllSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.ALL
}

private fun filterLiveTvFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterLiveTvSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.LIVE_TV
}

private fun filterMoviesFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterMoviesSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.MOVIES
}

private fun filterSeriesFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun filterSeriesSelect(selectedIptvFilter: MutableState<IptvSearchFilter>) {
    selectedIptvFilter.selectedIptvFilter = IptvSearchFilter.SERIES
}

private fun mediaAllFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaAllSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.ALL
}

private fun mediaVideosFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaVideosSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.VIDEOS
}

private fun mediaMoviesFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaMoviesSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.MOVIES
}

private fun mediaShowsFocusUp(searchFocusRequester: FocusRequester, properties: FocusProperties) {
    properties.up = searchFocusRequester
}

private fun mediaShowsSelect(selectedMediaServerFilter: MutableState<MediaServerSearchFilter>) {
    selectedMediaServerFilter.selectedMediaServerFilter = MediaServerSearchFilter.SHOWS
}

/**
 * Builds the IPTV result list for the chosen filter, then shows a count header and either an empty
 * message or a grid of cards.
 */
@Composable
private fun IptvSearchResultsGridFocusContent(
    results: IptvSearchResults,
    filter: IptvSearchFilter,
    query: String,
    onOpenLiveTv: (stream: XtreamStream, context: List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit
) {
    // Built in a fixed order: live TV, then movies, then series, each in its source order. It is
    // remembered on the results and the filter. For example, 3 channels, 2 movies and 1 series
    // with the filter on MOVIES give 2 items; with ALL they give 6.
    val displayItems = remember(results, filter) {
        buildList {
            if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.LIVE_TV) {
                results.liveTv.forEach { add(SearchDisplayItem.LiveTv(it)) }
            }
            if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.MOVIES) {
                results.movies.forEach { add(SearchDisplayItem.Movie(it)) }
            }
            if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.SERIES) {
                results.series.forEach { add(SearchDisplayItem.Series(it)) }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // Counts the filtered items, so the number changes with the filter while the underlying
        // results do not.
        SearchResultsHeader(
            count = displayItems.size,
            query = query
        )
        Spacer(modifier = Modifier.height(8.dp))

        // An empty filtered list shows the message even when other categories had matches.
        if (displayItems.isEmpty()) {
            SearchMessage(
                title = "No IPTV results",
                message = "No matching content was found for \"$query\"."
            )
        } else {
            // Adaptive columns fit as many 218dp-minimum columns as the width allows. For example,
            // 960dp of width less 10dp of horizontal padding leaves 950dp; (950 + 8) / (218 + 8)
            // gives 4 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 218.dp),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(
                    start = 5.dp,
                    top = 6.dp,
                    end = 5.dp,
                    bottom = 8.dp
                ),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The whole results object is passed along with the filtered items, so opening a
                // channel can be given the full live-TV list as its context.
                resultsGridContent(
                    items = displayItems,
                    onOpenLiveTv = onOpenLiveTv,
                    results = results,
                    onOpenMovie = onOpenMovie,
                    onOpenSeries = onOpenSeries
                )
            }
        }
    }
}

// Lays the filtered IPTV results into the grid, one item per result, keyed by its type-prefixed key.
private fun LazyGridScope.resultsGridContent(
    items: List<SearchDisplayItem>,
    onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    results: IptvSearchResults,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit
) {
    // Compose lazy grids reject duplicate keys, so each item's key must be unique within the list
    // built above.
    items(count = items.size, key = { index -> items[index].key }) { index ->
        IptvSearchResultsGridItem(items, index, onOpenLiveTv, results, onOpenMovie, onOpenSeries)
    }
}

/**
 * Filters media-server items by kind, then shows a count header and either an empty message or a
 * grid of cards.
 */
@Composable
private fun MediaServerSearchResultsGridFocusContent(
    serverSession: MediaServerSession?,
    results: List<MediaServerMediaItem>,
    selectedFilter: MediaServerSearchFilter,
    query: String,
    onOpenItem: (MediaServerMediaItem) -> Unit
) {
    // The SHOWS filter keeps SERIES items. Items of any kind other than movie, series or video
    // appear only under ALL.
    val filteredResults = remember(results, selectedFilter) {
        results.filter { item ->
            when (selectedFilter) {
                MediaServerSearchFilter.ALL -> true
                MediaServerSearchFilter.MOVIES -> item.kind == MediaServerMediaKind.MOVIE
                MediaServerSearchFilter.SHOWS -> item.kind == MediaServerMediaKind.SERIES
                MediaServerSearchFilter.VIDEOS -> item.kind == MediaServerMediaKind.VIDEO
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
    ) {
        // The count is of filtered items, so it changes as the filter changes.
        SearchResultsHeader(count = filteredResults.size, query = query)
        Spacer(modifier = Modifier.height(8.dp))

        if (filteredResults.isEmpty()) {
            SearchMessage(
                title = "No Media Server results",
                message = "No matching content was found for \"$query\"."
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(218.dp),
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(start = 5.dp, top = 6.dp, end = 5.dp, bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keyed by item id, so ids must be unique within one result list for the lazy grid
                // to accept them.
                items(
                    count = filteredResults.size,
                    key = { index -> filteredResults[index].id }
                ) { index ->
                    MediaServerSearchResultsGridItem(
                        items = filteredResults,
                        index = index,
                        session = serverSession,
                        onOpenItem = onOpenItem
                    )
                }
            }
        }
    }
}

/**
 * Lays out one row: the "Results" label, the quoted query trimmed to one line with an ellipsis,
 * and the count, which the weighted spacer pushes to the right edge.
 */
@Composable
private fun SearchResultsHeader(count: Int, query: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Results",
            color = primaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "for \"$query\"",
            color = secondaryTextAlt,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "$count found",
            color = tertiaryText,
            fontSize = 10.sp
        )
    }
}

// Focusable search result row with artwork, title and subtitle, a chevron,
// and a context menu opened by a long press.
@Composable
internal fun SearchResultCard(
    title: String,
    subtitle: String,
    imageUrl: String?,
    isWideCard: Boolean,
    onClick: () -> Unit,
    watchlistKey: String = title,
    watchlistEntry: BelvaLinWatchlistEntry? = null,
    contextActions: List<BelvaLinContextAction> = emptyList()
) {
    // Null when no LocalBelvaLinWatchlist is provided, which leaves only "Open result" in the
    // fallback menu.
    val watchlistAction = LocalBelvaLinWatchlist.current?.action(watchlistEntry)
    // Drives the focused surface styling and the chevron colour.
    var isFocused by remember { mutableStateOf(false) }
    // Keyed on watchlistKey, so when this slot shows a different result the menu starts closed
    // instead of carrying over the last item's open state.
    var menuOpen by remember(watchlistKey) { mutableStateOf(false) }
    // A long press through the clickable and a long press on the remote's select key both use
    // this, so both open the same menu.
    val openMenu = { menuOpen = true }
    // Installed as a preview handler below, so it sees select-key events before the clickable
    // does, with a short press calling onClick and a long press calling openMenu.
    val select = rememberTvSelectKeyHandler(onClick = onClick, onLongClick = openMenu)
    // The remembered-focus key includes watchlistKey, which defaults to the title. Two cards with
    // the same title and no explicit key therefore share a focus key.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .belvaLinRememberFocus("search-result:$watchlistKey")
            .onFocusChanged { isFocused = it.isFocused }
            .belvaLinInteractiveSurface(isFocused, shape = BelvaLinShapes.card)
            .onPreviewKeyEvent(select)
            .combinedClickable(
                role = Role.Button,
                onClick = onClick,
                onLongClickLabel = "Show actions",
                onLongClick = openMenu
            )
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The artwork slot is a fixed 64dp wide and fills the row's 96dp height less the 8dp
        // padding on each side.
        Box(
            modifier = Modifier
                .width(64.dp)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact),
            contentAlignment = Alignment.TopStart
        ) {
            // Wide cards fit the whole image inside 7dp of padding; other cards crop the image to
            // fill the slot edge to edge.
            BelvaLinArtwork(
                imageUrl = imageUrl,
                title = title,
                contentScale = if (isWideCard) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier.padding(if (isWideCard) 7.dp else 0.dp)
            )
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = primaryText,
                fontSize = 15.sp,
                fontFamily = FontFamily.SansSerif,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(5.dp))
            Text(
                subtitle,
                color = secondaryTextBright,
                fontSize = 10.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(10.dp))
        // The fixed-width chevron takes the accent colour only while the card has focus.
        Text("›", color = if (isFocused) accentBright else secondaryText, fontSize = 20.sp, modifier = Modifier.width(14.dp))
    }
    // Uses the caller's actions when any are given. Otherwise it offers "Open result", plus the
    // watchlist action when one exists.
    if (menuOpen) {
        BelvaLinContextMenu(
            title = title,
            actions = contextActions.ifEmpty { listOfNotNull(BelvaLinContextAction("open", "Open result", onClick = onClick), watchlistAction) },
            onDismiss = { menuOpen = false }
        )
    }
}

/**
 * A tab is a pill of 29dp height with 15dp side padding, larger than a filter pill.
 */
@Composable
private fun SearchTabButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    SearchPillButton(
        text = text,
        selected = selected,
        height = 29.dp,
        horizontalPadding = 15.dp,
        modifier = modifier,
        onClick = onClick,
    )
}

/**
 * A filter is a pill of 25dp height with 10dp side padding.
 */
@Composable
private fun SearchFilterButton(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    SearchPillButton(
        text = text,
        selected = selected,
        height = 25.dp,
        horizontalPadding = 10.dp,
        modifier = modifier,
        onClick = onClick,
    )
}

/**
 * Adds the selected flag to semantics, so screen readers report which tab or filter is active
 * alongside its visual state.
 */
@Composable
private fun SearchPillButton(
    text: String,
    selected: Boolean,
    height: Dp,
    horizontalPadding: Dp,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    BelvaLinActionButton(
        text = text,
        onClick = onClick,
        modifier = modifier.semantics { this.selected = selected },
        selected = selected,
        height = height,
        horizontalPadding = horizontalPadding,
    )
}

private var MutableState<Boolean>.isFocused: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.isPressed: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private fun MutableState<Boolean>.setPressed() {
    isPressed = true
}

private fun MutableState<Boolean>.clearPressed() {
    isPressed = false
}

private fun MutableState<Boolean>.setFocused(focusState: FocusState) {
    isFocused = focusState.isFocused
}

@Composable
private fun BelvaLinSearchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    onSearch: () -> Unit
) {
    // Tracks focus locally so the label, background gradient and border can all switch together.
    var isFocused by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth()) {
        // The label above the field switches to the focus colour while the field has focus.
        Text(
            text = "SEARCH MEDIA",
            color = if (isFocused) focusText else secondaryTextAlt,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.55.sp
        )
        Spacer(modifier = Modifier.height(4.dp))
        // A controlled field: it shows value and reports each edit through onValueChange. The
        // caller's modifier is applied first, so the requester and focus links passed in sit on
        // the field itself.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = modifier
                .fillMaxWidth()
                .height(40.dp)
                .belvaLinRememberFocus("global-search-field", focusRequester)
                .onFocusChanged { isFocused = it.isFocused }
                .clip(BelvaLinShapes.compact)
                .background(
                    Brush.linearGradient(
                        if (isFocused) listOf(glassFocusedStart, glassFocusedEnd)
                        else listOf(glassSurfaceStartSoft, glassSurfaceEndSoft)
                    )
                )
                .border(1.dp, if (isFocused) focusBorder else glassBorderStrong, BelvaLinShapes.compact)
                .padding(horizontal = 10.dp),
            textStyle = TextStyle(color = primaryText, fontSize = 10.sp, fontWeight = FontWeight.Medium),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    // Only search once at least two non-blank characters are entered
                    if (value.trim().length >= 2) onSearch()
                }
            ),
            singleLine = true,
            cursorBrush = SolidColor(accentBright),
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                    // The placeholder shows only while the text is empty; the inner field is drawn
                    // over it in the same box.
                    if (value.isEmpty()) {
                        Text(
                            text = "Search movies, series, channels and Media Server",
                            color = tertiaryText,
                            fontSize = 9.5.sp
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

/**
 * Passes the two-character enable rule from the caller into BelvaLinActionButton.
 */
@Composable
private fun SearchActionButton(text: String, enabled: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The unnamed true fills BelvaLinActionButton's fourth parameter by position, so reordering
    // that signature changes what it sets.
    BelvaLinActionButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        true,
        enabled = enabled
    )
}

// The search message and the IPTV and media server search result grids, each grid wrapped in a focus region.
@Composable
private fun SearchMessage(title: String, message: String) {
    // belvaLinStateKindForTitle derives the message kind from the title, so changing a title can
    // also change how the message is styled.
    BelvaLinContentStateMessage(title = title, message = message, kind = belvaLinStateKindForTitle(title))
}

/**
 * Wraps the IPTV grid in a focus region keyed "iptv-results".
 */
@Composable
private fun IptvSearchResultsGrid(
    results: IptvSearchResults,
    filter: IptvSearchFilter,
    query: String,
    onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit
) {
    BelvaLinFocusRegion(key = "iptv-results") {
        IptvSearchResultsGridFocusContent(
            results = results,
            filter = filter,
            query = query,
            onOpenLiveTv = onOpenLiveTv,
            onOpenMovie = onOpenMovie,
            onOpenSeries = onOpenSeries
        )
    }
}

/**
 * Wraps the media-server grid in a focus region keyed "server-results".
 */
@Composable
private fun MediaServerSearchResultsGrid(
    session: MediaServerSession?,
    items: List<MediaServerMediaItem>,
    filter: MediaServerSearchFilter,
    query: String,
    onOpenItem: (MediaServerMediaItem) -> Unit
) {
    BelvaLinFocusRegion(key = "server-results") {
        MediaServerSearchResultsGridFocusContent(
            serverSession = session,
            results = items,
            selectedFilter = filter,
            query = query,
            onOpenItem = onOpenItem
        )
    }
}

// Builds the combined search results from live TV, movies, series and media server items
// and passes them to the focus region that displays them.
@Composable
private fun AllSourcesSearchResultsGrid(
    results: IptvSearchResults,
    serverResults: List<MediaServerMediaItem>,
    serverSession: MediaServerSession?,
    filter: IptvSearchFilter,
    query: String,
    partialFailureMessage: String?,
    searching: Boolean,
    onOpenLiveTv: (XtreamStream, List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit,
    onOpenServerItem: (MediaServerMediaItem) -> Unit
) {
    // May be null; every watchlist entry built below is then null too.
    val watchlistController = LocalBelvaLinWatchlist.current
    // This list is rebuilt on every recomposition. Its order is IPTV live TV, movies and series,
    // then media-server items. Each candidate key carries a source prefix, such as
    // "iptv:movie:<id>" or "server:<id>", so matches from different sources never collide.
    val allResults = buildList {
        if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.LIVE_TV) {
            // Live channels get no year and no watchlist entry, and their logos are fitted rather
            // than cropped. Opening one passes the full live-TV list as its context.
            results.liveTv.forEach { stream ->
                add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("iptv:live:${stream.id}", "IPTV", stream.name, null, BelvaLinSearchKind.LIVE), "IPTV · Live TV", stream.iconUrl, null, remember(stream, results, onOpenLiveTv) { { onOpenLiveTv(stream, results.liveTv) } }, imageFit = true))
            }
        }
        if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.MOVIES) {
            // The subtitle drops null parts; a movie with year "2021" reads "IPTV · Movie · 2021",
            // and one without a year reads "IPTV · Movie".
            results.movies.forEach { movie ->
                add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("iptv:movie:${movie.id}", "IPTV", movie.name, movie.year, BelvaLinSearchKind.MOVIE), listOfNotNull("IPTV", "Movie", movie.year).joinToString(" · "), movie.posterUrl, watchlistController?.movie(movie), remember(movie, onOpenMovie) { { onOpenMovie(movie) } }))
            }
        }
        if (filter == IptvSearchFilter.ALL || filter == IptvSearchFilter.SERIES) {
            // The year is the first four characters of the release date, so "2019-05-01" gives
            // "2019". A null date gives no year and a two-part subtitle.
            results.series.forEach { series ->
                val year = series.releaseDate?.take(4)
                add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("iptv:series:${series.id}", "IPTV", series.name, year, BelvaLinSearchKind.SERIES), listOfNotNull("IPTV", "Series", year).joinToString(" · "), series.coverUrl, watchlistController?.series(series), remember(series, onOpenSeries) { { onOpenSeries(series) } }))
            }
        }
        // Media-server items follow the IPTV filter: Live TV drops them all, Movies keeps only
        // MOVIE, Series keeps only SERIES, and All keeps every kind.
        serverResults.forEach { item ->
            when (filter) {
                IptvSearchFilter.ALL -> Unit
                IptvSearchFilter.LIVE_TV -> return@forEach
                IptvSearchFilter.MOVIES -> if (item.kind != MediaServerMediaKind.MOVIE) return@forEach
                IptvSearchFilter.SERIES -> if (item.kind != MediaServerMediaKind.SERIES) return@forEach
            }
            // Any kind other than movie or series is labelled as video.
            val kind = when (item.kind) {
                MediaServerMediaKind.MOVIE -> BelvaLinSearchKind.MOVIE
                MediaServerMediaKind.SERIES -> BelvaLinSearchKind.SERIES
                else -> BelvaLinSearchKind.VIDEO
            }
            // Uses the provider's display name when the session has one; otherwise it uses "Media
            // Server".
            val sourceName = serverSession?.provider?.displayName ?: "Media Server"
            // The subtitle capitalises the kind name, so SERIES becomes "Series", giving for
            // example "<provider> · Series · 2021". An image URL is built only when a session is
            // present.
            add(BelvaLinUnifiedResult(BelvaLinSearchCandidate("server:${item.id}", sourceName, item.name, item.productionYear?.toString(), kind), listOfNotNull(sourceName, kind.name.lowercase().replaceFirstChar { char -> char.uppercase() }, item.productionYear?.toString()).joinToString(" · "), serverSession?.let { session -> MediaServerClient.buildImageUrl(session, item.id, "Primary", item.primaryImageTag) }, watchlistController?.server(item), remember(item, onOpenServerItem) { { onOpenServerItem(item) } }))
        }
    }
    // groupBelvaLinSearchCandidates gathers candidates into groups. It is recomputed only when the
    // candidate list changes by equality, so a recomposition with the same matches keeps the same
    // groups.
    val groupings = remember(allResults.map { it.candidate }) { groupBelvaLinSearchCandidates(allResults.map { item -> item.candidate }) }
    // associateBy keeps the last result for a repeated key. This map's size is the total that is
    // announced and tested for emptiness.
    val itemsByKey = allResults.associateBy { it.candidate.key }
    // Combined spoken summary; announced once when the filtered results arrive.
    val searchMessage = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The group whose versions are offered in a menu, and whether for the watchlist.
    val groupSelection = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The host view is used to announce text directly to accessibility services.
    val view = LocalView.current
    fun announcePolite(text: String) = view.announceForAccessibility(text)
    BelvaLinFocusRegion("all-search-results") {
        // The summary is set only once no source is still searching, so a partial count is never
        // spoken.
        if (!searching) {
            searchMessage.value = when {
                // With no results, the flag is false, so the text is announced but not also placed
                // in the live region. Otherwise the pattern is filled in: 12 results for "dune"
                // gives "12 found for dune".
                itemsByKey.isEmpty() -> "No results for $query" to false
                else -> BelvaLinSpeechFormatter.format(BelvaLinSpeechPattern.SEARCH_RESULTS, "total" to itemsByKey.size.toString(), "query" to query) to true
            }
        }
        Column {
            // The explicit announcement is keyed on the query, so it fires once per query. A
            // changed count for the same query reaches screen readers only through the hidden live
            // region.
            searchMessage.value?.let { message ->
                LaunchedEffect(query) { announcePolite(message.first) }
                if (message.second) HiddenLiveRegionText(message.first)
            }
            // The notice always starts with "Showing available results;", followed by either the
            // failure text or the "searching" text.
            if (partialFailureMessage != null) {
                MessageRow("Showing available results; $partialFailureMessage.", ScreenAccentAmber)
            }
            when {
                // An empty merged map shows this plain line instead of the grid content, whether
                // or not a source is still searching.
                itemsByKey.isEmpty() -> Text("No results for \"$query\"", color = quietText, modifier = Modifier.padding(64.dp))
                else -> AllSourcesSearchResultsGridContent(
                    groups = groupings,
                    status = query,
                    sourceActivity = null,
                    searchingRemaining = searching,
                    localByUnifiedKey = itemsByKey,
                    watchlist = watchlistController,
                    searchPairState = groupSelection
                )
            }
        }
    }
}

// The all-sources results grid content.

@Composable
private fun AllSourcesSearchResultsGridContent(
    groups: List<BelvaLinSearchGroup>,
    status: String,
    sourceActivity: String?,
    searchingRemaining: Boolean,
    localByUnifiedKey: Map<String, BelvaLinUnifiedResult>,
    watchlist: BelvaLinWatchlistController?,
    searchPairState: MutableState<Pair<String, Boolean>?>
) {
    // Lays out the header, an optional activity line, and then either a loading note, an empty
    // message or the grouped grid, with the version menu drawn after them when a group is
    // selected.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        // Counts groups rather than individual results, so two versions of the same title count
        // once.
        SearchResultsHeader(groups.size, status)
        // The activity line is shown only when the text is not null.
        sourceActivity?.let {
            Spacer(modifier = Modifier.height(7.dp))
            Text(it, color = secondaryTextBright, fontSize = 11.sp, maxLines = 2)
        }
        Spacer(modifier = Modifier.height(8.dp))
        when {
            // A loading note appears only when there are no groups yet and a source is still
            // running; any groups already found are shown at once.
            groups.isEmpty() && searchingRemaining -> {
                BelvaLinDeferredSectionLoading("Searching remaining source…")
            }
            groups.isEmpty() -> {
                SearchMessage("No matching results", "Try another title or content type.")
            }
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(218.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .testTag("all-search-grid"),
                    contentPadding = PaddingValues(5.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keyed by group key. Each cell receives the groups, the key map, the shared
                    // selection state and the watchlist controller.
                    items(
                        count = groups.size,
                        key = { groups[it].key }
                    ) { index ->
                        AllSourcesGridItem(groups, localByUnifiedKey, searchPairState, watchlist).run { Content(index) }
                    }
                }
            }
        }
        // A selected group opens a menu listing its versions, either to watch or to add to the watchlist.
        allSourcesSearchPair(searchPairState)?.let { (groupKey, isWatchlist) ->
            val options =
                groups.firstOrNull { it.key == groupKey }
                    ?.members.orEmpty()
                    .mapNotNull { localByUnifiedKey[it] }
            // The options are the selected group's members looked up in the key map, with members
            // missing from the map dropped. If none remain, no menu is shown and the selection
            // stays as it was.
            if (options.isNotEmpty()) {
                // The menu title comes from the first option's candidate. Dismissing the menu
                // clears the shared selection, which removes the menu.
                BelvaLinContextMenu(
                    title = options.first().candidate.title,
                    description = if (isWatchlist) "Choose a version for your watchlist" else "Choose where to watch",
                    onDismiss = {
                        setAllSourcesSearchPair(searchPairState, null)
                    },
                    actions =
                        options.mapNotNull { option ->
                            if (isWatchlist) {
                                // In watchlist mode, each version takes the controller's action
                                // for its entry, re-identified by the candidate key and relabelled
                                // with its source and title. Versions with no action, or with no
                                // controller, are left out of the menu.
                                watchlist?.action(option.watchlistEntry)?.copy(
                                    id = option.candidate.key,
                                    label = "${watchlist.action(option.watchlistEntry)?.label.orEmpty()} · ${option.candidate.sourceName} · ${option.candidate.title}"
                                )
                            } else {
                                // In watch mode, each version becomes one action labelled
                                // "<source> · <title>" that runs that version's open callback.
                                BelvaLinContextAction(
                                    id = option.candidate.key,
                                label = "${option.candidate.sourceName} · ${option.candidate.title}",
                                    onClick = option.onOpen
                                )
                            }
                        }
                )
            }
        }
    }
}

/**
 * Reads the shared group selection as a group key plus a watchlist flag, or null when no menu
 * should show.
 */
private fun allSourcesSearchPair(searchPairState: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? =
    searchPairState.value

/**
 * Writes the shared selection; null closes the version menu.
 */
private fun setAllSourcesSearchPair(searchPairState: MutableState<Pair<String, Boolean>?>, pair: Pair<String, Boolean>?) {
    searchPairState.value = pair
}

/**
 * With no session, it returns an empty success rather than a failure, so all-sources mode treats a
 * missing IPTV source as a search that found nothing.
 */
internal suspend fun searchCombined(
    iptvSession: XtreamSession?,
    context: Context,
    query: String,
): Result<IptvSearchResults> {
    return iptvSession?.let { session ->
        BelvaLinSearchClient.searchIptv(context = context, session = session, query = query)
    } ?: Result.success(
        IptvSearchResults(
            liveTv = emptyList(),
            movies = emptyList(),
            series = emptyList(),
        ),
    )
}

private suspend fun searchMediaServerCombined(
    mediaServerSession: MediaServerSession?,
    currentQuery: String,
): Result<List<MediaServerMediaItem>> {
    // With no session, it returns an empty success, so all-sources mode never reports a missing
    // media server as failed.
    val session = mediaServerSession ?: return Result.success(emptyList())
    return BelvaLinSearchClient.searchMediaServer(session, currentQuery)
}

// A notice line above the results, in the colour given.
@Composable
private fun MessageRow(text: String, color: Color) {
    // Limited to two lines with an ellipsis, so a long provider name cannot push the grid down.
    Text(
        text = text,
        color = color,
        fontSize = 11.sp,
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 6.dp)
    )
}

// Text kept out of sight that screen readers read out, politely, whenever it changes.
@Composable
private fun HiddenLiveRegionText(text: String) {
    // Transparent 1sp text in a 1dp box stays in the semantics tree while staying out of sight, so
    // the polite live region is read whenever the text changes.
    Text(
        text = text,
        color = Color.Transparent,
        fontSize = 1.sp,
        modifier = Modifier.size(1.dp).semantics { liveRegion = LiveRegionMode.Polite }
    )
}

// Phrases read out to screen readers; {name} stands for a value given to the formatter.
private enum class BelvaLinSpeechPattern(val text: String) {
    /**
     * Holds the {total} and {query} placeholders that the formatter fills in.
     */
    SEARCH_RESULTS("{total} found for {query}"),
}

private object BelvaLinSpeechFormatter {
    /**
     * Applies replacements in argument order, starting from the pattern text. For example,
     * ("total","3") then ("query","cat") gives "3 found for cat". A placeholder with no matching
     * pair stays as it is.
     */
    fun format(pattern: BelvaLinSpeechPattern, vararg values: Pair<String, String>): String =
        values.fold(pattern.text) { text, (name, value) -> text.replace("{$name}", value) }
}
