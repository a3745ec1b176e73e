package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import uk.co.belvalin.data.iptv.IptvSearchResults
import uk.co.belvalin.data.iptv.BelvaLinSearchClient
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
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
    val context = LocalContext.current
    var submittedQuery by rememberSaveable { mutableStateOf(query) }
    // Bumped on every submit so that submitting the same query again re-runs the search.
    var submitTabStop by remember { mutableIntStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }
    var iptvIsLoading by remember { mutableStateOf(false) }
    var mediaServerIsLoading by remember { mutableStateOf(false) }
    var combinedFailure by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on the session, so results are discarded when the session changes.
    var iptvResults by remember(iptvSession) { mutableStateOf(IptvSearchResults(emptyList(), emptyList(), emptyList())) }
    var mediaServerResults by remember(mediaServerSession) { mutableStateOf<List<MediaServerMediaItem>>(emptyList()) }
    var iptvFilter by rememberSaveable { mutableStateOf(IptvSearchFilter.ALL) }
    var mediaServerFilter by rememberSaveable { mutableStateOf(MediaServerSearchFilter.ALL) }
    // Moves the selection to whichever source is still connected when the selected source, or one
    // side of All, has no session. With no sessions at all, the selection is left unchanged.
    LaunchedEffect(iptvSession, mediaServerSession, selectedSource) {
        when {
            selectedSource == BelvaLinSearchSource.ALL && iptvSession == null && mediaServerSession != null -> onSourceChange(BelvaLinSearchSource.MEDIA_SERVER)
            selectedSource == BelvaLinSearchSource.ALL && mediaServerSession == null && iptvSession != null -> onSourceChange(BelvaLinSearchSource.IPTV)
            selectedSource == BelvaLinSearchSource.IPTV && iptvSession == null && mediaServerSession != null -> onSourceChange(BelvaLinSearchSource.MEDIA_SERVER)
            selectedSource == BelvaLinSearchSource.MEDIA_SERVER && mediaServerSession == null && iptvSession != null -> onSourceChange(BelvaLinSearchSource.IPTV)
        }
    }
    // Any change to these keys cancels an in-flight search and starts again. submitTabStop is
    // included so that pressing Search with an unchanged query still re-runs it.
    LaunchedEffect(submittedQuery, submitTabStop, selectedSource, iptvSession, mediaServerSession) {
        val normalised = submittedQuery.trim()
        // Queries shorter than two characters after trimming never search. Earlier results are
        // kept but hidden behind the prompt message.
        if (normalised.length < 2) {
            isLoading = false
            error = null
            return@LaunchedEffect
        }
        combinedFailure = null
        isLoading = true
        error = null
        when (selectedSource) {
            BelvaLinSearchSource.ALL -> {
                iptvResults = IptvSearchResults(emptyList(), emptyList(), emptyList())
                mediaServerResults = emptyList()
                // A per-source spinner only runs for a source that has a session. A missing
                // session is answered with an empty success.
                iptvIsLoading = iptvSession != null
                mediaServerIsLoading = mediaServerSession != null
                // Results are cleared first so the grid fills in as each source finishes, instead
                // of mixing in hits from the previous query.
                val outcome = searchBelvaLinSources(
                    iptvSearch = {
                        if (iptvSession == null) Result.success(IptvSearchResults(emptyList(), emptyList(), emptyList()))
                        else BelvaLinSearchClient.searchIptv(context, iptvSession, normalised)
                    },
                    mediaServerSearch = {
                        if (mediaServerSession == null) Result.success(emptyList())
                        else BelvaLinSearchClient.searchMediaServer(mediaServerSession, normalised)
                    },
                    onIptvComplete = { result -> iptvIsLoading = false; iptvResults = result.getOrDefault(IptvSearchResults(emptyList(), emptyList(), emptyList())); if (result.isSuccess) isLoading = false },
                    onMediaServerComplete = { result -> mediaServerIsLoading = false; mediaServerResults = result.getOrDefault(emptyList()); if (result.isSuccess) isLoading = false },
                )
                // The combined outcome overwrites whatever the completion callbacks stored, so the
                // final grid always matches it.
                iptvResults = outcome.iptv
                mediaServerResults = outcome.mediaServer
                // If both sources fail, the full error message replaces the grid. If only one
                // fails, combinedFailure shows as a status line above the other source's results.
                when {
                    outcome.iptvFailed && outcome.mediaServerFailed -> error = "Neither source could be searched. Check your connections, then press Search to retry."
                    outcome.iptvFailed -> combinedFailure = "IPTV is unavailable. Showing media-server results. Press Search to retry."
                    outcome.mediaServerFailed -> combinedFailure = "${mediaServerSession?.provider?.displayName ?: "Media Server"} is unavailable. Showing IPTV results. Press Search to retry."
                }
                isLoading = false
            }
            BelvaLinSearchSource.IPTV -> {
                val activeSession = iptvSession
                // With no IPTV session nothing is searched. The source effect above switches to
                // the other source if one is connected.
                if (activeSession == null) {
                    isLoading = false
                    return@LaunchedEffect
                }
                // Earlier results are not cleared here. On failure they stay in state, but the
                // error message hides them.
                BelvaLinSearchClient.searchIptv(context, activeSession, normalised)
                    .onSuccess { iptvResults = it }
                    .onFailure { error = it.message ?: "Unable to search the IPTV library." }
                isLoading = false
            }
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
    // Re-created when the query changes so the lambda copies the current text. Only submission,
    // not typing, starts a search.
    val submitSearch = remember(query) {
        {
            submittedQuery = query
            submitTabStop++
        }
    }
    val connectedSources = buildList {
        if (iptvSession != null) add(BelvaLinSearchSource.IPTV)
        if (mediaServerSession != null) add(BelvaLinSearchSource.MEDIA_SERVER)
    }
    val searchFieldFocus = remember { FocusRequester() }
    val searchTabFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        requestBelvaLinFocusAfterComposition(searchFieldFocus)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Source tabs appear only when both sources are connected. With a single source the choice
        // is already made by the effect above.
        if (connectedSources.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                // Down-navigation from any tab goes to the search field.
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
            Box(modifier = Modifier.weight(1f)) {
                BelvaLinSearchTextField(
                    query = query,
                    onQueryChange = onQueryChange,
                    requester = searchFieldFocus,
                    modifier = Modifier
                        .focusRequester(searchFieldFocus)
                        .focusProperties { right = searchTabFocus },
                    onSubmit = { submitSearch() },
                )
            }
            SearchActionButton(
                label = "Search",
                enabled = query.trim().length >= 2,
                modifier = Modifier.focusRequester(searchTabFocus).focusProperties { left = searchFieldFocus },
                onClick = { submitSearch() },
            )
        }
        Spacer(Modifier.height(8.dp))

        when (selectedSource) {
            // All sources shares the IPTV filter set. The media-server filter is only offered on
            // the Media Server tab.
            BelvaLinSearchSource.IPTV, BelvaLinSearchSource.ALL -> Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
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

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Order matters: the no-sources message wins over everything else, then the
            // short-query prompt, then the loading state, then the error message, and only then
            // results.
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
                error != null -> SearchMessage("Search unavailable", error.orEmpty())
                selectedSource == BelvaLinSearchSource.IPTV -> IptvSearchResultsGrid(iptvResults, iptvFilter, submittedQuery, onOpenLiveTv, onOpenMovie, onOpenSeries)
                selectedSource == BelvaLinSearchSource.ALL -> AllSourcesSearchResultsGrid(
                    results = iptvResults,
                    mediaServerItems = mediaServerResults,
                    mediaServerSession = mediaServerSession,
                    filter = iptvFilter,
                    query = submittedQuery,
                    status = combinedFailure ?: when {
                        iptvIsLoading -> "Searching IPTV…"
                        mediaServerIsLoading -> "Searching ${mediaServerSession?.provider?.displayName ?: "Media Server"}…"
                        else -> null
                    },
                    searching = iptvIsLoading || mediaServerIsLoading,
                    onOpenLiveTv = onOpenLiveTv,
                    onOpenMovie = onOpenMovie,
                    onOpenSeries = onOpenSeries,
                    onOpenMediaServerItem = onOpenMediaServerItem,
                )
                else -> MediaServerSearchResultsGrid(mediaServerSession, mediaServerResults, mediaServerFilter, submittedQuery, onOpenMediaServerItem)
            }
        }
    }
}
