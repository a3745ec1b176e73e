/*
 * Builds the pieces of a TV-style catalogue screen: a selectable category row, a poster card with
 * badges, a progress bar and a long-press action menu, and a scaffold that stacks a category strip
 * above the main content. Each interactive piece keeps its own focused flag, set by
 * onFocusChanged, and uses it to pick colours. Each also attaches its optional FocusRequester
 * after a belvaLinRememberFocus modifier built from a string key. The poster card measures its
 * artwork and text in a custom Layout, so the artwork keeps the aspect ratio chosen by landscape
 * but gives up height to the text. The scaffold passes its two slots through a focus region named
 * catalogue.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry

/**
 * Draws a one-line category entry whose fill shows focus first and selection second, with a
 * trailing mark for favourite or selected entries. Clicks go through combinedClickable. When
 * onLongClick is given, the same pair of handlers also goes to rememberTvSelectKeyHandler and is
 * applied as a preview key handler, so key events reach it before the clickable does.
 * focusIdentity defaults to the title, so rows that share a title also share the category: focus
 * key unless focusIdentity differs.
 */
@Composable
fun BelvaLinCategoryRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester? = null,
    favourite: Boolean = false,
    onLongClick: (() -> Unit)? = null,
    focusIdentity: String = title
) {
    var focused by remember { mutableStateOf(false) }
    // With no onLongClick, a remembered no-op lambda is passed as the second handler; the
    // resulting handler is only attached below when onLongClick is non-null.
    val longClickKeyHandler = rememberTvSelectKeyHandler(onClick, onLongClick ?: remember { {} })
    val categoryFocusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier
    // Focus wins over selection: a focused selected row gets the solid primaryText fill, not the
    // 12% white tint, and an unfocused unselected row is transparent.
    val background = when {
        focused -> primaryText
        selected -> Color.White.copy(alpha = 0.12f)
        else -> Color.Transparent
    }
    // Padding comes last, so the clip, background, border and click area all cover the whole row,
    // at least 36dp high, including its 14dp and 8dp insets.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinRememberFocus("category:$focusIdentity", focusRequester)
            .then(categoryFocusModifier)
            .heightIn(min = 36.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(background)
            .border(
                width = 0.75.dp,
                color = if (focused) Color.White else Color.Transparent,
                shape = BelvaLinShapes.compact
            )
            .then(if (onLongClick == null) Modifier else Modifier.onPreviewKeyEvent(longClickKeyHandler))
            .combinedClickable(
                role = Role.Button,
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // When focused, the text switches to appBackground so it stays readable on the primaryText
        // fill; weight(1f) lets a long title ellipsize while leaving room for the trailing mark.
        Text(
            text = title,
            color = if (focused) appBackground else primaryText,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // Favourite takes precedence: a row that is both selected and favourite shows the star,
        // and a selected non-favourite row shows a dot.
        if (selected || favourite) {
            Spacer(Modifier.width(6.dp))
            Text(
                text = if (favourite) "★" else "•",
                color = if (focused) appBackground else primaryText,
                fontSize = 10.sp
            )
        }
    }
}

/**
 * Shows a poster tile whose context menu opens on a long press or through the key handler from
 * rememberTvSelectKeyHandler. key defaults to the title and feeds both the poster: focus key and
 * the remembered menu state.
 */
@Composable
fun BelvaLinPosterCard(
    title: String,
    imageUrl: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String = "",
    favourite: Boolean = false,
    watched: Boolean = false,
    progressFraction: Float = 0f,
    landscape: Boolean = false,
    titleMaxLines: Int = 1,
    focusRequester: FocusRequester? = null,
    onToggleFavourite: (() -> Unit)? = null,
    onToggleWatched: (() -> Unit)? = null,
    actions: List<BelvaLinContextAction> = emptyList(),
    key: String = title,
    watchlistEntry: BelvaLinWatchlistEntry? = null
) {
    var focused by remember { mutableStateOf(false) }
    // Keyed on key so a recycled card slot showing a different item starts with its menu
    // closed.
    var contextMenuOpen by remember(key) { mutableStateOf(false) }
    // Null when no controller is provided in the composition, in which case no watchlist action is
    // added below.
    val watchlistController = LocalBelvaLinWatchlist.current
    val watchlistAction = watchlistController?.action(watchlistEntry)
    // Shared by the long-click and key-event paths so both open the same menu.
    val openContextMenu = { contextMenuOpen = true }
    val keyHandler = rememberTvSelectKeyHandler(onClick, openContextMenu)
    val posterFocusModifier = focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier
    // Caller-supplied actions replace the defaults entirely. The built list always has "Open
    // details", then favourite and watched only when their toggle handlers exist, then the
    // watchlist action when the controller returns one.
    val menuActions = actions.takeIf { it.isNotEmpty() }
        ?: buildList {
            add(BelvaLinContextAction("details", "Open details", onClick = onClick))
            if (onToggleFavourite != null) {
                add(
                    BelvaLinContextAction(
                        "favourite",
                        if (favourite) "Remove from Favourites" else "Add to Favourites",
                        onClick = onToggleFavourite
                    )
                )
            }
            if (onToggleWatched != null) {
                add(
                    BelvaLinContextAction(
                        "watched",
                        if (watched) "Mark as unwatched" else "Mark as watched",
                        onClick = onToggleWatched
                    )
                )
            }
            watchlistAction?.let { add(it) }
        }
    // The caller's modifier comes first, so its size constraints set the maxWidth that the measure
    // block below reads.
    val shell = modifier.belvaLinRememberFocus("poster:$key", focusRequester).then(posterFocusModifier)
    Layout(
        modifier = shell
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent(keyHandler)
            .belvaLinGlassSurface(focused = focused, shape = BelvaLinShapes.card)
            .combinedClickable(
                role = Role.Button,
                onLongClickLabel = "Show actions",
                onLongClick = openContextMenu,
                onClick = onClick
            )
            .clipToBounds()
            .padding(5.dp),
        content = {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(BelvaLinShapes.compact)
                    .background(cardBackground)
            ) {
                BelvaLinArtwork(imageUrl, title)
                if (watched) {
                    BelvaLinPosterBadge(
                        label = "✓",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(7.dp)
                    )
                }
                if (favourite) {
                    BelvaLinPosterBadge(
                        label = "★",
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(7.dp)
                    )
                }
                // A zero or negative fraction hides the bar, and values above 1 are clamped, so
                // 1.4 fills the full width and 0.25 fills a quarter of it.
                if (progressFraction > 0f) {
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(3.dp)
                            .background(Color.Black.copy(alpha = 0.65f))
                    ) {
                        Box(
                            Modifier
                                .fillMaxWidth(progressFraction.coerceIn(0f, 1f))
                                .fillMaxHeight()
                                .background(accentBright)
                        )
                    }
                }
            }
            Column {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = title,
                    color = if (focused) focusText else primaryText,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = titleMaxLines,
                    overflow = TextOverflow.Ellipsis,
                    lineHeight = 14.sp,
                    modifier = Modifier.padding(horizontal = 5.dp)
                )
                // A blank subtitle drops both the text and its 3dp spacer.
                if (subtitle.isNotBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = subtitle,
                        color = secondaryText,
                        fontSize = 9.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        lineHeight = 12.sp,
                        modifier = Modifier.padding(start = 5.dp, end = 5.dp, bottom = 5.dp)
                    )
                }
            }
        }
    ) { measurables, constraints ->
        val textPlaceable = measurables[1].measure(
            constraints.copy(minHeight = 0)
        )
        // measurables[1] is the text Column, measured first with minHeight cleared so it takes
        // only the height it needs. The artwork then spans the full maxWidth and gets the height
        // its ratio asks for, capped at whatever height the text leaves.
        val posterWidth = constraints.maxWidth
        // Worked numbers: a 200px portrait card divides by 2/3 for 300px, and a 320px landscape
        // card divides by 16/9 for 180px. With maxHeight 340 and 60px of text, the 200px portrait
        // is cut to 280px; if the text fills maxHeight, the cap becomes 0.
        val posterHeight = (
            posterWidth /
                if (landscape) 16f / 9f else 2f / 3f
            )
            .toInt()
            .coerceAtMost((constraints.maxHeight - textPlaceable.height).coerceAtLeast(0))
        // Fixed constraints override the Box's fillMaxWidth, so the artwork, badges and progress
        // bar all sit in exactly this rectangle.
        val posterPlaceable = measurables[0].measure(
            Constraints.fixed(posterWidth, posterHeight)
        )
        // The total height is clamped into the incoming range; when a minimum height exceeds
        // artwork plus text, the layout is taller and the extra space lies below the text.
        layout(
            width = posterWidth,
            height = constraints.constrainHeight(posterPlaceable.height + textPlaceable.height)
        ) {
            posterPlaceable.placeRelative(0, 0)
            // The text starts right under the artwork's actual height, which can be less than the
            // ratio asked for once the cap applies.
            textPlaceable.placeRelative(0, posterPlaceable.height)
        }
    }
    // The menu is composed after the Layout rather than inside it, so it is not one of the
    // measurables indexed above; onDismiss only resets contextMenuOpen.
    if (contextMenuOpen) {
        BelvaLinContextMenu(
            title = title,
            actions = menuActions,
            onDismiss = { contextMenuOpen = false }
        )
    }
}

/**
 * Small dark rounded label that holds the watched tick or favourite star in a corner of the
 * artwork.
 */
@Composable
private fun BelvaLinPosterBadge(label: String, modifier: Modifier) {
    Box(
        modifier
            .background(Color(0xDE101313), BelvaLinShapes.compact)
            .padding(horizontal = 6.dp, vertical = 3.dp)
    ) {
        Text(label, color = accentText, fontSize = 10.sp)
    }
}

/**
 * Stacks the category slot on an elevated glass strip above the content slot with an 18dp gap; the
 * content Box takes weight(1f), so it gets all the height left after the strip and gap.
 */
@Composable
private fun BelvaLinCatalogueScaffoldFocusContent(
    categories: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Box(
            Modifier
                .fillMaxWidth()
                .belvaLinGlassSurface(shape = BelvaLinShapes.card, elevated = true)
                .padding(5.dp)
        ) {
            categories()
        }
        Spacer(Modifier.height(18.dp))
        Box(Modifier.weight(1f).fillMaxWidth()) {
            content()
        }
    }
}

/**
 * Public entry point that wraps the stacked layout in a focus region named catalogue, passing the
 * category and content slots through unchanged.
 */
@Composable
fun BelvaLinCatalogueScaffold(
    categories: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    BelvaLinFocusRegion("catalogue") {
        BelvaLinCatalogueScaffoldFocusContent(categories, content)
    }
}
