/*
 * Supplies the sort and filter controls for catalogue screens on a TV interface, along with the
 * plain functions that apply those choices to movie, series and media-server lists. The tool
 * button blends its resting or selected gradient, border and text toward the theme focus colours
 * as a 110 ms animation runs. The options dialog scrolls to the first selected option and focuses
 * it, then reports the chosen position as an index into the list it was given. Each apply function
 * filters first and then sorts. Every sort other than DEFAULT breaks ties by lowercased name.
 */
package uk.co.belvalin.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import java.util.Locale
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.belvaLinArtworkReleaseYear

/**
 * Compact pill that shows "label: value", for example "Sort: Newest". The focus key is built from
 * the label, so two buttons with the same label share a remembered focus key.
 */
@Composable
internal fun BelvaLinSectionToolButton(
    label: String,
    value: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set only by onFocusChanged below, and drives the focus animation.
    var focused by remember { mutableStateOf(false) }
    // Used as the lerp fraction for every colour. At 0 the resting colours show, at 1 the focus
    // colours show, and at 0.5 each colour sits halfway between the two.
    val focusProgress by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(durationMillis = 110),
        label = "BelvaLinSectionToolFocus",
    )
    // Two-stop gradient that reads indices 0 and 1 of the palette's selected and focus lists, so
    // each of those lists needs at least two entries.
    val background = Brush.linearGradient(
        listOf(
            lerp(
                if (active) BelvaLinThemeController.palette.selected[0] else glassSurfaceStartSoft,
                BelvaLinThemeController.palette.focus[0],
                focusProgress,
            ),
            lerp(
                if (active) BelvaLinThemeController.palette.selected[1] else glassSurfaceEndSoft,
                BelvaLinThemeController.palette.focus[1],
                focusProgress,
            ),
        ),
    )
    val borderColor = lerp(if (active) glassBorderStrong else glassBorder, focusBorder, focusProgress)
    val textColor = lerp(primaryText, focusText, focusProgress)
    // The clip comes before the background and border so the gradient is cut to the compact shape.
    // The clickable comes before the padding, so the whole 23 dp pill, padding included, responds
    // to clicks.
    Box(
        modifier = modifier
            .height(23.dp)
            .belvaLinRememberFocus("catalogue-tool:$label")
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(background)
            .border(1.dp, borderColor, BelvaLinShapes.compact)
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "$label: $value",
            color = textColor,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Lists options as (label, selected) pairs. Clicking a row only calls onSelected with its index;
 * closing the dialog is left to the caller.
 */
@Composable
private fun BelvaLinCatalogueOptionsDialogFocusContent(
    title: String,
    subtitle: String,
    options: List<Pair<String, Boolean>>,
    onSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Picks the first option flagged true. If none is flagged, -1 is coerced to 0 so focus lands
    // on the first row.
    val initialFocusIndex = options.indexOfFirst { it.second }.coerceAtLeast(0)
    // Re-created only when the option count changes. The list must line up with options index for
    // index, because each row looks up focusRequesters[index].
    val focusRequesters = remember(options.size) { List(options.size) { FocusRequester() } }
    val listState = rememberLazyListState()
    // Scrolls before requesting focus so the target row is brought into the lazy list's
    // composition first. With an empty list, getOrNull returns null and no focus is requested.
    LaunchedEffect(options.size, initialFocusIndex) {
        listState.scrollToItem(initialFocusIndex)
        focusRequesters.getOrNull(initialFocusIndex)?.let { requestBelvaLinFocusAfterComposition(it) }
    }

    // Turns off the platform default width so the Box below can fill the window and draw its own
    // scrim.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Scrim at 66% alpha. Any tap on it calls onDismiss, which comes on top of the dialog's
        // own outside-click dismissal.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(appBackground.copy(alpha = 0.66f))
                .pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Fills the available space only up to 420 by 480 dp, so the panel stays centred
            // inside the scrim's 24 dp padding.
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .heightIn(max = 480.dp)
                    .fillMaxSize()
                    .clip(BelvaLinShapes.panel)
                    .background(cardBackground)
                    .border(1.dp, glassBorderStrong, BelvaLinShapes.panel)
                    // Swallow taps on the panel so they don't dismiss the dialog
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(title, color = primaryText, fontSize = 24.sp, fontFamily = FontFamily.SansSerif)
                Spacer(Modifier.height(6.dp))
                Text(subtitle, color = secondaryText, fontSize = 11.sp, lineHeight = 16.sp)
                Spacer(Modifier.height(18.dp))
                // weight(1f) gives the list whatever height is left under the title and subtitle,
                // so a long option list scrolls inside the panel instead of growing it.
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Passes the index, not the label, to onSelected, so the caller maps it back
                    // to its own choice.
                    items(count = options.size) { index ->
                        val option = options[index]
                        BelvaLinActionButton(
                            text = option.first,
                            onClick = { onSelected(index) },
                            modifier = Modifier.fillMaxWidth(),
                            selected = option.second,
                            focusRequester = focusRequesters[index],
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun BelvaLinCatalogueDialogOption(
    text: String,
    selected: Boolean,
    focusRequester: FocusRequester,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val focusProgress by animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(durationMillis = 110),
        label = "BelvaLinCatalogueOptionFocus",
    )
    val background = Brush.linearGradient(
        listOf(
            lerp(
                if (selected) BelvaLinThemeController.palette.selected[0] else glassSurfaceStartSoft,
                BelvaLinThemeController.palette.focus[0],
                focusProgress,
            ),
            lerp(
                if (selected) BelvaLinThemeController.palette.selected[1] else glassSurfaceEndSoft,
                BelvaLinThemeController.palette.focus[1],
                focusProgress,
            ),
        ),
    )
    val borderColor = lerp(if (selected) glassBorderStrong else glassBorder, focusBorder, focusProgress)
    val textColor = lerp(primaryText, focusText, focusProgress)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(32.dp)
            .focusRequester(focusRequester)
            .belvaLinRememberFocus("catalogue-option:$text", focusRequester = focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(background)
            .border(1.dp, borderColor, BelvaLinShapes.compact)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = if (selected) "✓  $text" else "   $text",
            color = textColor,
            fontSize = 10.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        )
    }
}

/**
 * Filters by the id sets, then sorts. sortedWith is stable, so items with equal keys keep their
 * input order. UNWATCHED keeps any id missing from watchedIds, including in-progress ones.
 */
internal fun applyMovieCatalogueTools(
    items: List<XtreamMovie>,
    sort: BelvaLinCatalogueSort,
    filter: BelvaLinCatalogueFilter,
    favouriteIds: Set<String>,
    inProgressIds: Set<String>,
    watchedIds: Set<String>,
): List<XtreamMovie> {
    val filtered = items.filter { movie ->
        when (filter) {
            BelvaLinCatalogueFilter.ALL -> true
            BelvaLinCatalogueFilter.FAVOURITES -> movie.id in favouriteIds
            BelvaLinCatalogueFilter.IN_PROGRESS -> movie.id in inProgressIds
            BelvaLinCatalogueFilter.WATCHED -> movie.id in watchedIds
            BelvaLinCatalogueFilter.UNWATCHED -> movie.id !in watchedIds
        }
    }
    return when (sort) {
        // DEFAULT returns the filtered list in its input order.
        BelvaLinCatalogueSort.DEFAULT -> filtered
        // Lowercases with Locale.ROOT so title order does not change with the device language.
        BelvaLinCatalogueSort.TITLE_ASC -> filtered.sortedWith(compareBy { it.name.lowercase(Locale.ROOT) })
        BelvaLinCatalogueSort.TITLE_DESC -> filtered.sortedWith(compareByDescending { it.name.lowercase(Locale.ROOT) })
        BelvaLinCatalogueSort.NEWEST -> filtered.sortedWith(
            compareByDescending<XtreamMovie> {
                // Passes year, releaseDate and name to the shared year helper. A null result maps
                // to Int.MIN_VALUE, so films without a year fall to the end of this descending
                // order.
                belvaLinCatalogueYear(it.year, it.releaseDate, it.name) ?: Int.MIN_VALUE
            }.thenBy { it.name.lowercase(Locale.ROOT) },
        )

        BelvaLinCatalogueSort.RELEASE_DATE_NEWEST -> filtered.sortedWith(
            compareByDescending<XtreamMovie> {
                // Sorts on a yyyymmdd key. For example, "2021-03-05" gives 20210305 while a
                // year-only 2021 gives 20210000, which places it after the dated 2021 entries.
                belvaLinCatalogueReleaseDateKey(it.releaseDate, it.year, it.name) ?: Long.MIN_VALUE
            }.thenBy { it.name.lowercase(Locale.ROOT) },
        )

        BelvaLinCatalogueSort.OLDEST -> filtered.sortedWith(
            compareBy<XtreamMovie> {
                // Uses Int.MAX_VALUE so films without a year also go last in this ascending order.
                belvaLinCatalogueYear(it.year, it.releaseDate, it.name) ?: Int.MAX_VALUE
            }.thenBy { it.name.lowercase(Locale.ROOT) },
        )
        // A rating that is blank or does not parse counts as -1.0, which places it below a rating
        // of 0.
        BelvaLinCatalogueSort.RATING -> filtered.sortedWith(
            compareByDescending<XtreamMovie> { belvaLinCatalogueRating(it.rating) ?: -1.0 }
                .thenBy { it.name.lowercase(Locale.ROOT) },
        )
    }
}

/**
 * Same pipeline as the movie version. Series supply no separate year, so the year and date helpers
 * receive releaseDate, with name passed as the title.
 */
internal fun applySeriesCatalogueTools(
    items: List<XtreamSeries>,
    sort: BelvaLinCatalogueSort,
    filter: BelvaLinCatalogueFilter,
    favouriteIds: Set<String>,
    inProgressIds: Set<String>,
    watchedIds: Set<String>,
): List<XtreamSeries> {
    val filtered = items.filter { series ->
        when (filter) {
            BelvaLinCatalogueFilter.ALL -> true
            BelvaLinCatalogueFilter.FAVOURITES -> series.id in favouriteIds
            BelvaLinCatalogueFilter.IN_PROGRESS -> series.id in inProgressIds
            BelvaLinCatalogueFilter.WATCHED -> series.id in watchedIds
            BelvaLinCatalogueFilter.UNWATCHED -> series.id !in watchedIds
        }
    }
    return when (sort) {
        BelvaLinCatalogueSort.DEFAULT -> filtered
        BelvaLinCatalogueSort.TITLE_ASC -> filtered.sortedWith(compareBy { it.name.lowercase(Locale.ROOT) })
        BelvaLinCatalogueSort.TITLE_DESC -> filtered.sortedWith(compareByDescending { it.name.lowercase(Locale.ROOT) })
        BelvaLinCatalogueSort.NEWEST -> filtered.sortedWith(
            compareByDescending<XtreamSeries> {
                belvaLinCatalogueYear(it.releaseDate, title = it.name) ?: Int.MIN_VALUE
            }.thenBy { it.name.lowercase(Locale.ROOT) },
        )

        BelvaLinCatalogueSort.RELEASE_DATE_NEWEST -> filtered.sortedWith(
            compareByDescending<XtreamSeries> {
                belvaLinCatalogueReleaseDateKey(it.releaseDate, title = it.name) ?: Long.MIN_VALUE
            }.thenBy { it.name.lowercase(Locale.ROOT) },
        )

        BelvaLinCatalogueSort.OLDEST -> filtered.sortedWith(
            compareBy<XtreamSeries> {
                belvaLinCatalogueYear(it.releaseDate, title = it.name) ?: Int.MAX_VALUE
            }.thenBy { it.name.lowercase(Locale.ROOT) },
        )
        BelvaLinCatalogueSort.RATING -> filtered.sortedWith(
            compareByDescending<XtreamSeries> { belvaLinCatalogueRating(it.rating) ?: -1.0 }
                .thenBy { it.name.lowercase(Locale.ROOT) },
        )
    }
}

/**
 * Works from the item's own flags instead of id sets. IN_PROGRESS means not played with a playback
 * position above zero ticks, and UNWATCHED keeps every item not marked played.
 */
internal fun applyMediaServerCatalogueTools(
    items: List<MediaServerMediaItem>,
    query: String,
    sort: BelvaLinCatalogueSort,
    filter: BelvaLinCatalogueFilter,
): List<MediaServerMediaItem> {
    // Trims the query, so " drama " still matches a genre "Drama". A blank query keeps every item.
    val normalizedQuery = query.trim()
    // A sequence runs the query filter and the state filter on each item in one pass before a
    // single toList.
    val filtered = items.asSequence()
        .filter { item ->
            normalizedQuery.isBlank() ||
                item.name.contains(normalizedQuery, ignoreCase = true) ||
                item.seriesName?.contains(normalizedQuery, ignoreCase = true) == true ||
                item.genres.any { it.contains(normalizedQuery, ignoreCase = true) }
        }
        .filter { item ->
            when (filter) {
                BelvaLinCatalogueFilter.ALL -> true
                BelvaLinCatalogueFilter.FAVOURITES -> item.favourite
                BelvaLinCatalogueFilter.IN_PROGRESS -> !item.played && item.playbackPositionTicks > 0L
                BelvaLinCatalogueFilter.WATCHED -> item.played
                BelvaLinCatalogueFilter.UNWATCHED -> !item.played
            }
        }
        .toList()

    return when (sort) {
        BelvaLinCatalogueSort.DEFAULT -> filtered
        BelvaLinCatalogueSort.TITLE_ASC -> filtered.sortedWith(compareBy { it.name.lowercase(Locale.ROOT) })
        BelvaLinCatalogueSort.TITLE_DESC -> filtered.sortedWith(compareByDescending { it.name.lowercase(Locale.ROOT) })
        // Sorts newest production year first, then most recently added, then by name. A missing
        // year or added date maps to MIN_VALUE so the item sinks.
        BelvaLinCatalogueSort.NEWEST -> filtered.sortedWith(
            compareByDescending<MediaServerMediaItem> { it.productionYear ?: Int.MIN_VALUE }
                .thenByDescending { it.dateAddedEpochSeconds ?: Long.MIN_VALUE }
                .thenBy { it.name.lowercase(Locale.ROOT) },
        )

        // Uses the same three keys and order as NEWEST.
        BelvaLinCatalogueSort.RELEASE_DATE_NEWEST -> filtered.sortedWith(
            compareByDescending<MediaServerMediaItem> { it.productionYear ?: Int.MIN_VALUE }
                .thenByDescending { it.dateAddedEpochSeconds ?: Long.MIN_VALUE }
                .thenBy { it.name.lowercase(Locale.ROOT) },
        )

        // Sorts ascending on the same keys. A missing year or added date maps to MAX_VALUE, so
        // undated items still go last.
        BelvaLinCatalogueSort.OLDEST -> filtered.sortedWith(
            compareBy<MediaServerMediaItem> { it.productionYear ?: Int.MAX_VALUE }
                .thenBy { it.dateAddedEpochSeconds ?: Long.MAX_VALUE }
                .thenBy { it.name.lowercase(Locale.ROOT) },
        )

        // communityRating is already numeric. A missing rating counts as -1.0.
        BelvaLinCatalogueSort.RATING -> filtered.sortedWith(
            compareByDescending<MediaServerMediaItem> { it.communityRating ?: -1.0 }
                .thenBy { it.name.lowercase(Locale.ROOT) },
        )
    }
}

/**
 * Matches a 19xx or 20xx year, then a one- or two-digit month and day, separated by -, / or '.'.
 * find() searches anywhere in the string, so "Released 2019/7/4" matches.
 */
private val catalogueDateYearFirst = Regex("""((?:19|20)\d{2})[-/.](\d{1,2})[-/.](\d{1,2})""")

/**
 * Reads all-numeric dates with the year last as day-first, so "07/04/2019" becomes day 7, month 4,
 * giving 20190407.
 */
private val catalogueDateDayFirst = Regex("""(\d{1,2})[-/.](\d{1,2})[-/.]((?:19|20)\d{2})""")

/**
 * Tries year-first, then day-first, then a year alone. Each full date is encoded as year × 10,000
 * + month × 100 + day. For example, "2020-12-25" gives 20201225.
 */
private fun belvaLinCatalogueReleaseDateKey(value: String?, fallbackYear: String? = null, title: String? = null): Long? {
    // Turns a null value into an empty trimmed string before the regexes run.
    val raw = value?.trim().orEmpty()
    catalogueDateYearFirst.find(raw)?.let { match ->
        val year = match.groupValues[1].toIntOrNull()
        val month = match.groupValues[2].toIntOrNull()
        val day = match.groupValues[3].toIntOrNull()
        // A match with an out-of-range month or day does not return. Control falls through to the
        // day-first pattern and then to the year-only key.
        if (year != null && month != null && day != null && month in 1..12 && day in 1..31) {
            return year * 10_000L + month * 100L + day
        }
    }
    catalogueDateDayFirst.find(raw)?.let { match ->
        val day = match.groupValues[1].toIntOrNull()
        val month = match.groupValues[2].toIntOrNull()
        val year = match.groupValues[3].toIntOrNull()
        if (year != null && month != null && day != null && month in 1..12 && day in 1..31) {
            return year * 10_000L + month * 100L + day
        }
    }
    // Puts a year-only key at the start of its year, so 2019 gives 20190000. Returns null when the
    // helper finds no year.
    return belvaLinCatalogueYear(raw, fallbackYear, title)?.toLong()?.times(10_000L)
}

/**
 * Delegates directly to belvaLinArtworkReleaseYear with the same three arguments, in the same
 * order.
 */
private fun belvaLinCatalogueYear(value: String?, fallback: String? = null, title: String? = null): Int? =
    belvaLinArtworkReleaseYear(value, fallback, title)

/**
 * Accepts a comma decimal separator, so "7,5" gives 7.5. Blank or non-numeric text gives null.
 */
private fun belvaLinCatalogueRating(value: String?): Double? =
    value
        ?.takeIf { it.isNotBlank() }
        ?.replace(',', '.')
        ?.trim()
        ?.toDoubleOrNull()

@Composable
internal fun BelvaLinCatalogueOptionsDialog(
    title: String,
    subtitle: String,
    options: List<Pair<String, Boolean>>,
    onSelected: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Wraps the dialog in a focus region keyed by its title with active set to true, so two
    // dialogs with the same title share one region key.
    BelvaLinFocusRegion("catalogue-options:$title", active = true) {
        BelvaLinCatalogueOptionsDialogFocusContent(title, subtitle, options, onSelected, onDismiss)
    }
}
