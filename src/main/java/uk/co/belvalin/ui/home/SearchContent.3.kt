package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerMediaKind
import uk.co.belvalin.data.iptv.MediaServerSession

@Composable
private fun MediaServerSearchResultsGridFocusContent(
    serverSession: MediaServerSession,
    results: List<MediaServerMediaItem>,
    selectedFilter: MediaServerSearchFilter,
    query: String,
    onOpenItem: (MediaServerMediaItem) -> Unit
) {
    // Keyed on results and selectedFilter only, so the filtering reruns when either changes. A new
    // query reaches here only through a new results list.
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
        // Shows the filtered count, not the total, so it reads "0 found" above the empty message.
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
                items(
                    count = filteredResults.size,
                    key = { index -> filteredResults[index].id }
                ) { index ->
                    MediaServerSearchResultItem(
                        item = filteredResults[index],
                        serverSession = serverSession,
                        onOpenItem = onOpenItem
                    )
                }
            }
        }
    }
}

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
        // One line with an ellipsis keeps a long query from pushing the count out of the row.
        Text(
            text = "for \"$query\"",
            color = secondaryTextAlt,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // Takes all the spare width, pinning the count to the right edge.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = "$count found",
            color = tertiaryText,
            fontSize = 10.sp
        )
    }
}

@Composable
private fun SearchMessage(title: String, message: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = title,
            color = primaryText,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = message,
            color = secondaryTextAlt,
            fontSize = 10.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center
        )
    }
}
