/*
 * Shows the user's saved Live TV channels and categories for the current IPTV session as two
 * horizontal rows of cards, with a short status message in the bottom corner. FavouritesContent
 * loads the saved set from BelvaLinFavouriteStore whenever the session changes. It then shows
 * exactly one state: no session, loading, nothing saved, or the card rows. On a card, a click
 * plays the channel or opens the category. A long press toggles the item off in the store, and the
 * returned set replaces the shown one. FavouriteChannelCard and FavouriteCategoryCard share the
 * same focus, key and click wiring, and EmptyFavouritesState sends the loading title to a loading
 * indicator instead of a message panel.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.FavouriteCategory
import uk.co.belvalin.data.iptv.FavouriteChannel
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

@Composable
fun FavouritesContent(
    session: XtreamSession?,
    onOpenLiveCategory: (FavouriteCategory) -> Unit,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The store is built once per composition and given the application context, so it does not
    // hold on to the activity context.
    val store = remember { BelvaLinFavouriteStore(context.applicationContext) }
    // Keyed on session, so switching accounts throws away the previous account's list and starts
    // again from an empty set while the new one loads.
    var favourites by remember(session) { mutableStateOf(BelvaLinFavourites()) }
    // Also keyed on session, so a new session starts in the loading state before its effect runs;
    // this stops "Nothing saved yet" from flashing for an account that has favourites.
    var loading by remember(session) { mutableStateOf(true) }
    // Not keyed on session, so a message that is showing survives a session change until its own
    // timer clears it.
    var feedback by remember { mutableStateOf<String?>(null) }

    // Restarts on each session change; if the session changes while store.load is suspended, the
    // older load is cancelled and its result is never assigned.
    LaunchedEffect(session) {
        // With no session there is nothing to load, so the list is emptied and loading cleared;
        // the when below still shows the connect prompt first.
        if (session == null) {
            favourites = BelvaLinFavourites()
            loading = false
            return@LaunchedEffect
        }
        // Loading is set before the suspending load and cleared after it, so the loading state
        // covers the whole read.
        loading = true
        favourites = store.load(session)
        loading = false
    }

    // Hide the feedback message after a short delay.
    LaunchedEffect(feedback) {
        if (feedback != null) {
            delay(1_500)
            feedback = null
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Branch order matters: a null session wins over loading, and loading wins over the empty
        // check. For example, session present, loading false, no channels and no categories gives
        // "Nothing saved yet".
        when {
            session == null -> EmptyFavouritesState("Connect your IPTV account", "Your saved Live TV channels and categories will appear here.")
            loading -> EmptyFavouritesState("Loading favourites", "")
            favourites.channels.isEmpty() && favourites.categories.isEmpty() -> EmptyFavouritesState(
                "Nothing saved yet",
                "Hold OK on a Live TV channel or category to add it to your favourites."
            )
            else -> Column(modifier = Modifier.fillMaxSize()) {
                // Each section is shown only when it has items, so a user with only categories
                // sees no empty channel row.
                if (favourites.channels.isNotEmpty()) {
                    SectionTitle(
                        title = "LIVE TV CHANNELS",
                        count = favourites.channels.size,
                        hint = "OK to play   •   Hold to remove"
                    )
                    Spacer(modifier = Modifier.height(7.dp))
                    LazyRow(
                        contentPadding = PaddingValues(start = 1.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keying by id keeps each card's composition and remembered focus tied to
                        // the same favourite when another one is removed. LazyRow requires these
                        // ids to be unique within the list.
                        items(
                            items = favourites.channels,
                            key = { it.id }
                        ) { channel ->
                            FavouriteChannelCard(
                                channel = channel,
                                onClick = {
                                    onPlayChannel(
                                        channel.toXtreamStream(),
                                        favourites.channels.map(FavouriteChannel::toXtreamStream)
                                    )
                                },
                                onLongClick = {
                                    if (session != null) {
                                        // The store call suspends, so it runs in the composition's
                                        // scope; that scope is cancelled when this screen leaves
                                        // composition.
                                        scope.launch {
                                            // toggleChannel returns the updated favourites.
                                            // Because every card here is already saved, the toggle
                                            // removes it, and the returned set replaces the shown
                                            // one.
                                            favourites = try {
                                                store.toggleChannel(session, channel.toXtreamStream())
                                            } catch (e: CancellationException) {
                                                // Cancellation is rethrown so a cancelled coroutine
                                                // ends normally instead of being reported to the
                                                // user as a failed update.
                                                throw e
                                            } catch (e: Exception) {
                                                feedback = "Could not update this channel. Try again."
                                                // Returning here skips the assignment, so on failure
                                                // the shown favourites stay as they were and only
                                                // the error message changes.
                                                return@launch
                                            }
                                            feedback = "Removed from favourites"
                                        }
                                    }
                                }
                            )
                        }
                    }
                    // This gap is added only after a channel row, so the category section sits
                    // flush at the top when there are no channels.
                    Spacer(modifier = Modifier.height(18.dp))
                }
                if (favourites.categories.isNotEmpty()) {
                    SectionTitle(
                        title = "LIVE TV CATEGORIES",
                        count = favourites.categories.size,
                        hint = "OK to open   •   Hold to remove"
                    )
                    Spacer(modifier = Modifier.height(7.dp))
                    LazyRow(
                        contentPadding = PaddingValues(start = 1.dp, end = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(
                            items = favourites.categories,
                            key = { it.id }
                        ) { category ->
                            FavouriteCategoryCard(
                                category = category,
                                onClick = { onOpenLiveCategory(category) },
                                onLongClick = {
                                    if (session != null) {
                                        // This uses the same toggle-as-remove path as channels;
                                        // the saved category is matched by its id.
                                        scope.launch {
                                            favourites = try {
                                                // The category is rebuilt as an XtreamCategory from
                                                // its saved id and name, because that is the type
                                                // toggleCategory takes.
                                                store.toggleCategory(session, XtreamCategory(category.id, category.name))
                                            } catch (e: CancellationException) {
                                                throw e
                                            } catch (e: Exception) {
                                                feedback = "Could not update this category. Try again."
                                                return@launch
                                            }
                                            feedback = "Removed from favourites"
                                        }
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }

        // The message box is drawn last inside the outer Box, so it sits above the lists. It is
        // aligned to the bottom-end corner and disappears when feedback goes back to null.
        feedback?.let {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp)
                    .clip(BelvaLinShapes.compact)
                    .background(Brush.linearGradient(listOf(BelvaLinThemedColor(0xEE35536A), BelvaLinThemedColor(0xE8264357))))
                    .border(1.dp, BelvaLinThemedColor(0x8AA7C9DF), BelvaLinShapes.compact)
                    .padding(horizontal = 11.dp, vertical = 7.dp)
            ) {
                Text(it, color = BelvaLinThemedColor(0xFFF0F6FA), fontSize = 9.5.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

@Composable
private fun SectionTitle(title: String, count: Int, hint: String) {
    // The weighted spacer takes up all spare width, which pushes the hint text to the right edge
    // while the title and count badge stay on the left.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title,
            color = BelvaLinThemedColor(0xFFDDE8F1),
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp
        )
        Spacer(modifier = Modifier.width(7.dp))
        Box(
            modifier = Modifier
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0x3B68869C))
                .padding(horizontal = 5.dp, vertical = 2.dp)
        ) {
            Text(
                count.toString(),
                color = BelvaLinThemedColor(0xFFB7CAD7),
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        Text(hint, color = BelvaLinThemedColor(0xFF71889A), fontSize = 8.sp)
    }
    Spacer(modifier = Modifier.height(5.dp))
    // A 1 dp divider that fades from the accent colour to transparent across the full width under
    // the title row.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(
                Brush.horizontalGradient(
                    listOf(
                        BelvaLinThemedColor(0x607A9BB4),
                        BelvaLinThemedColor(0x207A9BB4),
                        Color.Transparent
                    )
                )
            )
    )
}

@Composable
internal fun FavouriteChannelCard(
    channel: FavouriteChannel,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Focus is kept as local state so the background, border and text colours can switch when the
    // D-pad moves onto or off this card.
    var focused by remember { mutableStateOf(false) }
    // The same click and long-click lambdas drive both the key handler and combinedClickable, so a
    // remote OK press and a touch or mouse press act the same.
    val keyHandler = rememberTvSelectKeyHandler(onClick = onClick, onLongClick = onLongClick)
    // Modifier order matters: onFocusChanged sits before focusable, so it sees this card's own
    // focus. onPreviewKeyEvent also comes first, so the key handler sees key events before the
    // clickable handling further down the chain.
    Box(
        modifier = Modifier
            .width(166.dp)
            .height(88.dp)
            .belvaLinRememberFocus("favourite-channel:${channel.id}")
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(
                if (focused) Brush.linearGradient(listOf(BelvaLinThemedColor(0x7A5F91B5), BelvaLinThemedColor(0x4E496982)))
                else Brush.linearGradient(listOf(BelvaLinThemedColor(0x5D35536A), BelvaLinThemedColor(0x432A4659)))
            )
            .border(1.dp, if (focused) BelvaLinThemedColor(0xBFD5ECFA) else glassBorder, BelvaLinShapes.compact)
            .onPreviewKeyEvent(keyHandler)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .focusable()
            .padding(9.dp)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val iconUrl = channel.iconUrl
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(BelvaLinShapes.compact)
                        .background(BelvaLinThemedColor(0x70324C60))
                        .border(1.dp, BelvaLinThemedColor(0x396F8EA4), BelvaLinShapes.compact),
                    contentAlignment = Alignment.Center
                ) {
                    // A null or blank icon URL falls back to the first letter of the name. For
                    // example, "news 24" shows "N", and an empty name shows nothing in the badge.
                    if (!iconUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = iconUrl,
                            contentDescription = "${channel.name} logo",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(3.dp),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        Text(
                            channel.name.take(1).uppercase(),
                            color = BelvaLinThemedColor(0xFFC1CED7),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    "★",
                    color = if (focused) Color.White else BelvaLinThemedColor(0xFF9CCEF1),
                    fontSize = 10.sp
                )
            }
            // This weighted spacer pushes the name and the "Live TV" label to the bottom of the
            // fixed 88 dp card, under the icon row.
            Spacer(modifier = Modifier.weight(1f))
            Text(
                channel.name,
                color = if (focused) Color.White else BelvaLinThemedColor(0xFFE1E8EE),
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                "Live TV",
                color = if (focused) BelvaLinThemedColor(0xFFD7E8F4) else BelvaLinThemedColor(0xFF9AAEBD),
                fontSize = 8.5.sp
            )
        }
    }
}

@Composable
internal fun FavouriteCategoryCard(
    category: FavouriteCategory,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    // Same focus and input wiring as FavouriteChannelCard, on a shorter 58 dp card with no icon.
    var focused by remember { mutableStateOf(false) }
    val keyHandler = rememberTvSelectKeyHandler(onClick = onClick, onLongClick = onLongClick)
    Box(
        modifier = Modifier
            .width(166.dp)
            .height(58.dp)
            .belvaLinRememberFocus("favourite-category:${category.id}")
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(
                if (focused) Brush.linearGradient(listOf(BelvaLinThemedColor(0x7A5F91B5), BelvaLinThemedColor(0x4E496982)))
                else Brush.linearGradient(listOf(BelvaLinThemedColor(0x5D35536A), BelvaLinThemedColor(0x432A4659)))
            )
            .border(1.dp, if (focused) BelvaLinThemedColor(0xBFD5ECFA) else glassBorder, BelvaLinShapes.compact)
            .onPreviewKeyEvent(keyHandler)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .focusable()
            .padding(horizontal = 9.dp, vertical = 7.dp)
    ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // A thin accent bar on the left edge that brightens when the card has focus.
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(25.dp)
                    .background(if (focused) BelvaLinThemedColor(0xFFE6F5FF) else BelvaLinThemedColor(0xFF82C7F5))
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The weighted column takes the width left after the accent bar and the star, so a
            // long category name is cut with an ellipsis instead of pushing the star off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    category.name,
                    color = if (focused) Color.White else BelvaLinThemedColor(0xFFE1E8EE),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    "Live TV category",
                    color = if (focused) BelvaLinThemedColor(0xFFD7E8F4) else BelvaLinThemedColor(0xFF9AAEBD),
                    fontSize = 8.5.sp
                )
            }
            Text(
                "★",
                color = if (focused) Color.White else BelvaLinThemedColor(0xFF9CCEF1),
                fontSize = 10.sp
            )
        }
    }
}

@Composable
private fun EmptyFavouritesState(title: String, message: String) {
    // Any title starting with "Loading", in any letter case, shows the loading indicator and
    // ignores the message. This is how the "Loading favourites" branch above reaches it.
    if (title.startsWith("Loading", ignoreCase = true)) {
        BelvaLinLoadingState(title)
        return
    }
    // Any other title shows a message panel, and the kind of panel is picked from the title text
    // by belvaLinStateKindForTitle.
    BelvaLinContentStateMessage(
        kind = belvaLinStateKindForTitle(title),
        title = title,
        message = message
    )
}
