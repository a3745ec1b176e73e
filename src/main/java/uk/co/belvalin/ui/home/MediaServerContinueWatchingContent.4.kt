package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSeason
import uk.co.belvalin.data.iptv.MediaServerSession

@Composable
private fun MediaServerContinueWatchingSeriesPickerFocusContent(
    session: MediaServerSession,
    item: MediaServerResumeItem,
    onPlayEpisode: (List<MediaServerEpisode>, MediaServerEpisode, List<MediaServerEpisode>) -> Unit,
    onBack: () -> Unit,
) {
    // A resume item without a series id renders nothing, so no back handler is registered either.
    val seriesId = item.seriesId ?: return
    // Keying every piece of state on seriesId resets the picker when a different series is shown.
    var seasons by remember(seriesId) { mutableStateOf<List<MediaServerSeason>>(emptyList()) }
    var selectedSeasonId by remember(seriesId) { mutableStateOf<String?>(null) }
    var episodes by remember(seriesId) { mutableStateOf<List<MediaServerEpisode>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than an empty season row.
    var loadingSeasons by remember(seriesId) { mutableStateOf(true) }
    var loadingEpisodes by remember(seriesId) { mutableStateOf(false) }
    var error by remember(seriesId) { mutableStateOf<String?>(null) }

    BackHandler(onBack = onBack)

    // Load the seasons and preselect the one being resumed, falling back to the first.
    LaunchedEffect(session, seriesId) {
        loadingSeasons = true
        error = null
        MediaServerClient.getSeasons(session, seriesId)
            .onSuccess { loaded ->
                seasons = loaded
                // Matches on the season's index number, not its id; with no seasons this is null
                // and no episodes are requested.
                selectedSeasonId = loaded.firstOrNull { season -> season.indexNumber == item.seasonNumber }?.id
                    ?: loaded.firstOrNull()?.id
            }
            .onFailure { error = it.message ?: "Unable to load seasons." }
        loadingSeasons = false
    }

    // A season change restarts this effect and cancels the previous episode request.
    LaunchedEffect(session, seriesId, selectedSeasonId) {
        val seasonId = selectedSeasonId ?: return@LaunchedEffect
        loadingEpisodes = true
        // Seasons and episodes share one error, so an episode failure replaces the season row with
        // "Series unavailable".
        error = null
        MediaServerClient.getEpisodes(session, seriesId, seasonId)
            .onSuccess { episodes = it }
            .onFailure { error = it.message ?: "Unable to load episodes." }
        loadingEpisodes = false
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BelvaLinBackButton("Back", onClick = onBack)
        Spacer(modifier = Modifier.height(8.dp))
        Text(item.seriesName ?: item.name, color = primaryText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(3.dp))
        Text("Continue Watching  •  Choose an episode", color = BelvaLinThemedColor(0xFF8297AA), fontSize = 9.sp)
        Spacer(modifier = Modifier.height(13.dp))
        if (loadingSeasons) {
            CircularProgressIndicator(color = BelvaLinThemedColor(0xFF86C8F6), strokeWidth = 1.5.dp)
        } else if (error != null) {
            MediaServerContinueWatchingMessage("Series unavailable", error.orEmpty())
        } else {
            LazyRow(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                seasonRowItems(seasons, selectedSeasonId) { seasonId -> selectedSeasonId = seasonId }
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Episodes from the previous season stay in state until the new load succeeds; the
            // spinner hides them meanwhile.
            if (loadingEpisodes) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BelvaLinThemedColor(0xFF86C8F6), strokeWidth = 1.5.dp)
                }
            } else {
                // On a 600dp width, 594dp remain after padding, and (594 + 9) / (190 + 9) gives 3
                // columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 190.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 3.dp, top = 4.dp, end = 3.dp, bottom = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(9.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    episodeGridItems(episodes, session, item, onPlayEpisode)
                }
            }
        }
    }
}
