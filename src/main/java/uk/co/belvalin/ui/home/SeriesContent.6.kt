package uk.co.belvalin.ui.home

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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.XtreamEpisode
import uk.co.belvalin.data.iptv.XtreamSeason
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSeriesDetails

@Composable
private fun SeriesDetailsScreenFocusContent(
    details: XtreamSeriesDetails?,
    errorMessage: String?,
    series: XtreamSeries,
    season: XtreamSeason?,
    episodes: Map<Int, List<XtreamEpisode>>,
    onEpisode: (XtreamEpisode) -> Unit,
    onSeason: (XtreamSeason) -> Unit,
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
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Three layout tiers come from the available height. Below 320dp is very compact and below
        // 400dp is compact. These tiers drive the hero height, title size and metadata line count.
        val isVeryCompact = maxHeight < 320.dp
        val isCompact = maxHeight < 400.dp
        // For example, a 360dp-tall screen is compact but not very compact, which gives a 142dp
        // hero and a 26sp title.
        val heroHeight = if (isVeryCompact) 100.dp else if (isCompact) 142.dp else 180.dp

        // The backdrop is drawn only once loading has ended in details or an error. This keeps it
        // off the screen during the first load. Details supply the backdrop URL when they have
        // one, and otherwise it falls back to the series backdrop.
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
                                .focusProperties {
                                    // Moving down from the back button lands on the focused season's episodes
                                    val index = focusIndexState.intValue.takeIf { it in focusItems.indices } ?: focusIndex
                                    // Falls back to FocusRequester.Default when the index maps to
                                    // no season or that season has no requester, so the down move
                                    // uses default focus search instead of failing.
                                    down = focusRequesters[focusItems.getOrNull(index)] ?: FocusRequester.Default
                                },
                            onBack,
                        )
                        Spacer(modifier = Modifier.weight(1f))
                        // Watched state is offered only once details have loaded. Favourite and
                        // information buttons are shown regardless.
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
                        // The information button is keyed by series id. Its fields are all null
                        // until details arrive, so it can show before loading finishes.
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
                    // Loading takes priority over an error, and an error over metadata, so only
                    // one status line ever shows beneath the title.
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
                        // The number passed scales with the layout tier: 0 when very compact, 1
                        // when compact and 2 otherwise.
                        SeriesMetadata(details, if (isVeryCompact) 0 else if (isCompact) 1 else 2)
                    }
                }
            }
            Spacer(modifier = Modifier.height(7.dp))
            // The season row, divider and episode list appear only when details list at least one
            // season. An empty season list leaves the hero alone on screen.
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
                        itemsIndexed(details.seasons) { index, item ->
                            BelvaLinActionButton(
                                text = "Season ${item.number}",
                                onClick = { onSeasonFocus(item.number) },
                                modifier = Modifier
                                    .focusProperties {
                                        // Up always returns to the back button, whichever season
                                        // chip is focused, instead of searching geometrically
                                        // toward the action buttons above.
                                        up = focusRequester
                                        // Down goes straight to this season's episode requester.
                                        // When that season has no entry in focusRequesters, the
                                        // default focus search applies.
                                        down = focusRequesters[item.number] ?: FocusRequester.Default
                                    }
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            // Recording the index here is what lets the back
                                            // button's down target follow the last season the user
                                            // focused, rather than the initial focusIndex.
                                            focusIndexState.intValue = index
                                            // Focusing a season also selects it, so the episode
                                            // list below changes as the user moves across the row,
                                            // without needing a click.
                                            onSeasonFocus(item.number)
                                            // Scrolling on focus keeps the focused season chip
                                            // visible when D-pad navigation moves past the edge of
                                            // the row. Each focus change launches a new scroll on
                                            // the shared scope.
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
