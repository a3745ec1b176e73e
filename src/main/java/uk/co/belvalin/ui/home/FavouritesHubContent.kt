/*
 * Shows the favourites hub: three tab buttons choose Live TV, Movies or Series, and the saved
 * choice decides which panel is drawn under a divider. The movie and series panels load their list
 * from a store for the current session. Each panel shows a message when there is no session or no
 * items, and otherwise shows an adaptive grid of poster cards. Each card opens its item on click
 * or OK and removes it on a long press, and the list the store returns then replaces the shown
 * one. Focus state lives in each tab and card and only changes colours, font weights and overlays.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.FavouriteMovie
import uk.co.belvalin.data.iptv.FavouriteSeries
import uk.co.belvalin.data.iptv.BelvaLinMovieFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinSeriesFavouriteStore
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * The caller supplies the session and the navigation callbacks. They are only passed on to
 * whichever panel is showing and are never called here directly.
 */
@Composable
fun FavouritesHubContent(
    session: XtreamSession?,
    onOpenLiveCategory: (FavouriteCategory) -> Unit,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
    onOpenMovie: (XtreamMovie) -> Unit,
    onOpenSeries: (XtreamSeries) -> Unit,
) {
    // Held with rememberSaveable, so the chosen section survives recreation of saved UI state. It
    // starts on Live TV.
    var section by rememberSaveable { mutableStateOf(FavouriteSection.LIVE_TV) }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Clip comes before background so the gradient follows the compact shape. The 3dp padding
        // and 3dp spacing make the gaps around and between the tabs equal.
        Row(
            modifier = Modifier
                .clip(BelvaLinShapes.compact)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            BelvaLinThemedColor(0x5435536A),
                            BelvaLinThemedColor(0x302A4659),
                            Color.Transparent,
                        ),
                    ),
                )
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each tab only writes section. The when block below reads it, so a press recomposes
            // the hub with the new panel.
            FavouriteSectionButton(
                text = "Live TV",
                selected = section == FavouriteSection.LIVE_TV,
                onClick = { section = FavouriteSection.LIVE_TV },
            )
            FavouriteSectionButton(
                text = "Movies",
                selected = section == FavouriteSection.MOVIES,
                onClick = { section = FavouriteSection.MOVIES },
            )
            FavouriteSectionButton(
                text = "Series",
                selected = section == FavouriteSection.SERIES,
                onClick = { section = FavouriteSection.SERIES },
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        // A 1dp hairline that fades to transparent towards the right. The spacers on either side
        // give it 8dp above and below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            BelvaLinThemedColor(0x607A9BB4),
                            BelvaLinThemedColor(0x207A9BB4),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        Spacer(modifier = Modifier.height(8.dp))

        // Only the selected panel is composed. Switching away disposes that panel's remembered
        // list, effect and coroutine scope, and coming back runs its load again.
        when (section) {
            // Live TV is handed to FavouritesContent with both the category and channel callbacks.
            // Movies and series each take only their open callback.
            FavouriteSection.LIVE_TV -> FavouritesContent(session, onOpenLiveCategory, onPlayChannel)
            FavouriteSection.MOVIES -> FavouriteMoviesContent(session, onOpenMovie)
            FavouriteSection.SERIES -> FavouriteSeriesContent(session, onOpenSeries)
        }
    }
}

/**
 * Draws one fixed-size tab. The same priority (focused over selected over plain) picks its
 * background, border and text colour, so a focused tab that is not selected still looks focused.
 */
@Composable
private fun FavouriteSectionButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The selected case takes its colour list from the theme palette, while the focused and plain
    // cases use fixed pairs.
    val background = Brush.linearGradient(
        when {
            focused -> listOf(glassFocusedStart, glassFocusedEnd)
            selected -> BelvaLinThemeController.palette.selected
            else -> listOf(glassSurfaceStartSoft, glassSurfaceEndSoft)
        },
    )

    // The focus key is built from the label, so the three tabs get distinct keys as long as their
    // labels differ. The border comes after the background, so the outline is drawn over the
    // gradient.
    Box(
        modifier = Modifier
            .width(88.dp)
            .height(29.dp)
            .belvaLinRememberFocus("favourite-section:$text")
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(background)
            .border(
                1.dp,
                when {
                    focused -> focusBorder
                    selected -> glassBorderStrong
                    else -> glassBorder
                },
                BelvaLinShapes.compact,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The SemiBold weight applies when the tab is focused or selected. Only a plain tab uses
        // Medium.
        Text(
            text = text,
            color = when {
                focused -> focusText
                selected -> primaryText
                else -> secondaryTextBright
            },
            fontSize = 9.5.sp,
            fontWeight = if (focused || selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * The order of the early returns matters: a null session must show the connection message, not the
 * empty-list one, even though the list is also empty then.
 */
@Composable
private fun FavouriteMoviesContent(
    session: XtreamSession?,
    onOpenMovie: (XtreamMovie) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so one store serves this panel for as long as it is composed. It
    // is built from the application context rather than the activity context.
    val store = remember { BelvaLinMovieFavouriteStore(context.applicationContext) }
    // Cleared whenever the session changes, then reloaded by the effect below.
    var favourites by remember(session) { mutableStateOf<List<FavouriteMovie>>(emptyList()) }

    // Runs again on every new session value. With a null session nothing is loaded, and the list
    // stays empty from the reset above. Until the load returns, the list is empty, so the empty
    // message below shows in the meantime.
    LaunchedEffect(session) {
        if (session != null) {
            favourites = store.loadFavouriteMovies(session)
        }
    }

    if (session == null) {
        FavouriteMessage("IPTV is not connected", "Connect your IPTV account to view favourite movies.")
        return
    }

    // Also reached after the last movie is removed, because removal replaces the list with the
    // store's result.
    if (favourites.isEmpty()) {
        FavouriteMessage("No favourite movies yet", "Long-press OK on a movie poster to add it to your favourites.")
        return
    }

    // The header and grid are emitted straight into the hub's Column, so they stack under its
    // divider.
    FavouriteGridHeader(
        title = "FAVOURITE MOVIES",
        countText = "${favourites.size} movies",
        hint = "OK to open   •   Hold to remove",
    )
    Spacer(modifier = Modifier.height(5.dp))
    // Adaptive fits as many columns of at least 140dp as the width allows, counting the 9dp gaps.
    // For example, a 600dp grid leaves 590dp inside the 5dp side padding. (590 + 9) / (140 + 9)
    // gives 4 columns, each stretched to (590 - 3 × 9) / 4 = 140.75dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 5.dp, top = 7.dp, end = 5.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Items are keyed by id, so each card's remembered focus state follows its movie when
        // others are removed. Ids must be unique, because the lazy grid rejects duplicate keys.
        items(items = favourites, key = { it.id }) { favourite ->
            FavouriteMovieCard(
                movie = favourite,
                onOpen = { onOpenMovie(favourite.toXtreamMovie()) },
                onRemove = {
                    scope.launch {
                        // session is smart-cast to non-null here: it is a parameter, and the null
                        // case returned earlier. The returned list replaces the local one, which
                        // recomposes the grid without the removed movie. The coroutine belongs to
                        // this panel's scope, so it is cancelled if the panel leaves composition
                        // first.
                        favourites = store.removeMovie(session, favourite.id)
                    }
                },
            )
        }
    }
}

/**
 * Same loading, empty-state and removal flow as the movie panel, using the series store, the show
 * wording and cover images.
 */
@Composable
private fun FavouriteSeriesContent(
    session: XtreamSession?,
    onOpenSeries: (XtreamSeries) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val store = remember { BelvaLinSeriesFavouriteStore(context.applicationContext) }
    // Cleared whenever the session changes, then reloaded by the effect below.
    var favourites by remember(session) { mutableStateOf<List<FavouriteSeries>>(emptyList()) }

    // Runs per session value and skips loading when there is no session. The list reset by
    // remember(session) stays empty in that case.
    LaunchedEffect(session) {
        if (session != null) {
            favourites = store.loadFavouriteSeries(session)
        }
    }

    // Checked before emptiness for the same reason as in the movie panel.
    if (session == null) {
        FavouriteMessage("IPTV is not connected", "Connect your IPTV account to view favourite series.")
        return
    }

    if (favourites.isEmpty()) {
        FavouriteMessage("No favourite series yet", "Long-press OK on a show poster to add it to your favourites.")
        return
    }

    FavouriteGridHeader(
        title = "FAVOURITE SERIES",
        countText = "${favourites.size} shows",
        hint = "OK to open   •   Hold to remove",
    )
    Spacer(modifier = Modifier.height(5.dp))
    LazyVerticalGrid(
        columns = GridCells.Adaptive(140.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 5.dp, top = 7.dp, end = 5.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        items(items = favourites, key = { it.id }) { favourite ->
            FavouriteSeriesCard(
                series = favourite,
                onOpen = { onOpenSeries(favourite.toXtreamSeries()) },
                onRemove = {
                    scope.launch {
                        // Same smart cast and scope rules as the movie removal. The returned list
                        // is assigned directly, so removing the last show falls through to the
                        // empty message.
                        favourites = store.removeSeries(session, favourite.id)
                    }
                },
            )
        }
    }
}

/**
 * Emits a title row and a hairline as siblings with no wrapper of its own. It relies on the
 * calling parent to stack them vertically.
 */
@Composable
private fun FavouriteGridHeader(
    title: String,
    countText: String,
    hint: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            color = BelvaLinThemedColor(0xFFDDE8F1),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
        )
        Spacer(modifier = Modifier.width(7.dp))
        Text(
            text = countText,
            color = secondaryTextAlt,
            fontSize = 8.5.sp,
        )
        // The weighted spacer takes all spare width. This pushes the hint to the right edge while
        // the title and count stay on the left.
        Spacer(modifier = Modifier.weight(1f))
        Text(
            text = hint,
            color = BelvaLinThemedColor(0xFF71889A),
            fontSize = 8.sp,
        )
    }
    // Same fading hairline as the hub divider, separating the header from the grid.
    Spacer(modifier = Modifier.height(5.dp))
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        BelvaLinThemedColor(0x607A9BB4),
                        BelvaLinThemedColor(0x207A9BB4),
                        Color.Transparent,
                    ),
                ),
            ),
    )
}

/**
 * The key handler and combinedClickable get the same two callbacks, so OK, a click and a long
 * press reach the same open and remove actions.
 */
@Composable
private fun FavouriteMovieCard(
    movie: FavouriteMovie,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val keyHandler = rememberTvSelectKeyHandler(onClick = onOpen, onLongClick = onRemove)

    // onPreviewKeyEvent runs before the clickable's own key handling, so the TV key handler sees
    // remote keys first. The "movie:" prefix keeps focus keys apart from series cards with the
    // same id.
    Column(
        modifier = Modifier
            .belvaLinRememberFocus("movie:${movie.id}")
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent(keyHandler)
            .combinedClickable(
                onClick = onOpen,
                onLongClick = onRemove,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Focus is passed down so the poster and title restyle together with the card.
        FavouritePoster(name = movie.name, posterUrl = movie.posterUrl, focused = focused)
        Spacer(modifier = Modifier.height(5.dp))
        FavouriteTitle(movie.name, focused)
    }
}

/**
 * Built like the movie card but internal, so other files in the module can use it. It uses the
 * cover URL and a "series:" focus key.
 */
@Composable
internal fun FavouriteSeriesCard(
    series: FavouriteSeries,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val keyHandler = rememberTvSelectKeyHandler(onClick = onOpen, onLongClick = onRemove)

    Column(
        modifier = Modifier
            .belvaLinRememberFocus("series:${series.id}")
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent(keyHandler)
            .combinedClickable(
                onClick = onOpen,
                onLongClick = onRemove,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FavouritePoster(name = series.name, posterUrl = series.coverUrl, focused = focused)
        Spacer(modifier = Modifier.height(5.dp))
        FavouriteTitle(series.name, focused)
    }
}

@Composable
private fun FavouritePoster(name: String, posterUrl: String?, focused: Boolean) {
    // 0.6666667f is width over height, a 2:3 portrait frame. For example, a 140.75dp-wide card
    // gets a poster about 211dp tall.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.6666667f)
            .clip(BelvaLinShapes.compact)
            .background(BelvaLinThemedColor(0xFF22384A))
            .border(
                1.dp,
                if (focused) focusText else BelvaLinThemedColor(0x4E6E8CA3),
                BelvaLinShapes.compact,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // isNullOrBlank treats a null, empty or whitespace URL the same way and shows the first
        // letter instead. For example, the name "river" shows "R", and an empty name shows no
        // letter.
        if (!posterUrl.isNullOrBlank()) {
            AsyncImage(
                model = posterUrl,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = name.take(1).uppercase(),
                    color = BelvaLinThemedColor(0xFF91A5B5),
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
        // Box draws children in order, so these focus overlays sit over the image or letter: a
        // 28dp fade at the top and a 1dp line along the bottom.
        if (focused) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(28.dp)
                    .align(Alignment.TopCenter)
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                BelvaLinThemedColor(0x24FFFFFF),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                Color.Transparent,
                                BelvaLinThemedColor(0xFFE1F3FF),
                                Color.Transparent,
                            ),
                        ),
                    ),
            )
        }
        // Drawn last, so the star stays above the image and overlays in every state. Only its
        // colour follows focus.
        Text(
            text = "★",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(5.dp),
            color = if (focused) Color.White else BelvaLinThemedColor(0xFFD0E8FA),
            fontSize = 11.sp,
        )
    }
}

/**
 * Held to one line with an ellipsis, so long names cannot make one card taller than the others in
 * its row.
 */
@Composable
private fun FavouriteTitle(name: String, focused: Boolean) {
    Text(
        text = name,
        color = if (focused) Color.White else BelvaLinThemedColor(0xFFE1E8EE),
        fontSize = 9.5.sp,
        fontWeight = if (focused) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * The message kind is derived from the title text, so the exact title strings the panels pass in
 * also decide the kind.
 */
@Composable
private fun FavouriteMessage(title: String, message: String) {
    BelvaLinContentStateMessage(
        title = title,
        message = message,
        kind = belvaLinStateKindForTitle(title),
    )
}
