/*
 * Shows a hub screen for a connected media server, or an empty-state message when there is no
 * session. The hub grid and each sub-page share one state value, `selectedDestination`, where null
 * means the grid and any other value picks which sub-page replaces it. The grid's cards come from
 * the session's capabilities: Libraries and Continue Watching are always present and the rest only
 * when their flag is set. Back presses, card clicks and an incoming `openItem` all change that
 * state, and each sub-page returns by setting it back to null.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerMediaItem
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * [openItem] is a request from another section to open one item; it is taken on the libraries page,
 * which hands it back through [onItemOpened].
 */
@Composable
fun MediaServerHubContent(
    session: MediaServerSession?,
    onBack: () -> Unit,
    openItem: MediaServerMediaItem? = null,
    onItemOpened: () -> Unit = {},
) {
    // Keyed on `session`, so a different session value drops any open sub-page and starts again on
    // the grid.
    var selectedDestination by remember(session) { mutableStateOf<MediaServerHubDestination?>(null) }
    // With no session the message is drawn and the function returns early, so the effect and both
    // back handlers below are never installed.
    val activeSession = session ?: run {
        BelvaLinContentStateMessage(
            title = "Media Server is not connected",
            message = "Connect Jellyfin, Emby or Plex from Accounts.",
            kind = BelvaLinContentStateKind.EMPTY,
            modifier = Modifier.padding(top = 18.dp),
        )
        return
    }
    // Read on every recomposition; its flags decide which optional cards are built below.
    val capabilities = MediaServerClient.capabilities(activeSession)
    // Runs again whenever `openItem` changes. A non-null item jumps straight to the libraries
    // page, where `MediaServerContent` receives it, while a null item leaves the current page as
    // it is.
    LaunchedEffect(openItem) {
        if (openItem != null) selectedDestination = MediaServerHubDestination.LIBRARIES
    }
    // Exactly one of these two handlers is enabled at a time: on the grid, back goes to the
    // caller; on a sub-page, back returns to the grid.
    BackHandler(enabled = selectedDestination == null, onBack = onBack)
    BackHandler(enabled = selectedDestination != null) { selectedDestination = null }

    when (selectedDestination) {
        null -> {
            // The order here is the card order. For example, with only `favourites` set the list
            // is Libraries, Continue Watching, Favourites, which fills one row of three.
            val options = buildList {
                add(
                    MediaServerHubOption(
                        destination = MediaServerHubDestination.LIBRARIES,
                        title = "Libraries",
                        subtitle = "Browse your media libraries",
                        symbol = "▦",
                    )
                )
                if (capabilities.collections) {
                    add(
                        MediaServerHubOption(
                            destination = MediaServerHubDestination.COLLECTIONS,
                            title = "Collections",
                            subtitle = "Grouped movies and shows",
                            symbol = "▣",
                        )
                    )
                }
                add(
                    MediaServerHubOption(
                        destination = MediaServerHubDestination.CONTINUE_WATCHING,
                        title = "Continue Watching",
                        subtitle = "Resume where you left off",
                        symbol = "▶",
                    )
                )
                if (capabilities.favourites) {
                    add(
                        MediaServerHubOption(
                            destination = MediaServerHubDestination.FAVOURITES,
                            title = "Favourites",
                            subtitle = "Your server-side favourites",
                            symbol = "★",
                        )
                    )
                }
                if (capabilities.recentlyAdded) {
                    add(
                        MediaServerHubOption(
                            destination = MediaServerHubDestination.RECENTLY_ADDED,
                            title = "Recently Added",
                            subtitle = "New additions to your server",
                            symbol = "+",
                        )
                    )
                }
                if (capabilities.nextUp) {
                    add(
                        MediaServerHubOption(
                            destination = MediaServerHubDestination.NEXT_UP,
                            title = "Next Up",
                            subtitle = "Continue with the next episode",
                            symbol = "▷",
                        )
                    )
                }
                if (capabilities.playlists) {
                    add(
                        MediaServerHubOption(
                            destination = MediaServerHubDestination.PLAYLISTS,
                            title = "Playlists",
                            subtitle = "Browse your video playlists",
                            symbol = "≡",
                        )
                    )
                }
            }
            // Remembered so the same requester survives recomposition; it is attached only to the
            // first card, which is always Libraries.
            val firstCardFocus = remember { FocusRequester() }
            // Keyed on the session and the card count, so focus is requested again when a
            // capability change adds or removes cards.
            LaunchedEffect(activeSession, options.size) {
                if (options.isNotEmpty()) {
                    requestBelvaLinFocusAfterComposition(firstCardFocus)
                }
            }
            BelvaLinFocusRegion(
                key = "server-hub-grid",
            ) {
                Column(Modifier.fillMaxSize()) {
                    BelvaLinSubpageHeader(
                        backText = "Back to Home",
                        title = "${activeSession.provider.displayName} Home",
                        subtitle = "Libraries, collections and personalised ${activeSession.provider.displayName} content in one place.",
                        onBack = onBack,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Three fixed columns. Seven options lay out as rows of 3, 3 and 1.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(3),
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Each destination is added at most once, so its name is a unique and
                        // stable key. The lazy grid rejects duplicate keys.
                        items(options, key = { option -> option.destination.name }) { option ->
                            MediaServerHubCard(
                                option = option,
                                focusRequester = firstCardFocus.takeIf { option == options.first() },
                                onClick = { selectedDestination = option.destination },
                            )
                        }
                    }
                }
            }
        }

        // The libraries view gets its own back button here, and `weight(1f)` gives the content the
        // height left below it. It is also the only branch that passes `openItem` and
        // `onItemOpened` through.
        MediaServerHubDestination.LIBRARIES -> Column(Modifier.fillMaxSize()) {
            BelvaLinBackButton(
                text = "Back to ${activeSession.provider.displayName}",
                onClick = { selectedDestination = null },
            )
            Spacer(Modifier.height(8.dp))
            Box(Modifier.weight(1f)) {
                MediaServerContent(session = activeSession, openItem = openItem, onItemOpened = onItemOpened)
            }
        }

        // These views pass the back label and callback into `MediaServerContent` instead of
        // wrapping it, and choose the starting view through `initialView`.
        MediaServerHubDestination.COLLECTIONS -> MediaServerContent(
            session = activeSession,
            initialView = MediaServerHubView.COLLECTIONS,
            backText = "Back to ${activeSession.provider.displayName}",
            onBack = { selectedDestination = null },
        )

        MediaServerHubDestination.FAVOURITES -> MediaServerContent(
            session = activeSession,
            initialView = MediaServerHubView.FAVOURITES,
            backText = "Back to ${activeSession.provider.displayName}",
            onBack = { selectedDestination = null },
        )

        MediaServerHubDestination.RECENTLY_ADDED -> MediaServerContent(
            session = activeSession,
            initialView = MediaServerHubView.RECENTLY_ADDED,
            backText = "Back to ${activeSession.provider.displayName}",
            onBack = { selectedDestination = null },
        )

        MediaServerHubDestination.NEXT_UP -> MediaServerContent(
            session = activeSession,
            initialView = MediaServerHubView.NEXT_UP,
            backText = "Back to ${activeSession.provider.displayName}",
            onBack = { selectedDestination = null },
        )

        MediaServerHubDestination.PLAYLISTS -> MediaServerContent(
            session = activeSession,
            initialView = MediaServerHubView.PLAYLISTS,
            backText = "Back to ${activeSession.provider.displayName}",
            onBack = { selectedDestination = null },
        )

        // Continue Watching uses its own composable rather than a `MediaServerContent` view.
        MediaServerHubDestination.CONTINUE_WATCHING -> {
            MediaServerContinueWatchingContent(
                session = activeSession,
                onBack = { selectedDestination = null },
            )
        }
    }
}

/**
 * Draws one focusable hub tile. Its local focus flag switches the tile's surface and text colours,
 * and a click reports the choice through `onClick`.
 */
@Composable
private fun MediaServerHubCard(
    option: MediaServerHubOption,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // Mirrors the latest focus event from `onFocusChanged` and stays false until the first one
    // arrives.
    var focused by remember { mutableStateOf(false) }
    // Order matters: focusRequester is attached before belvaLinRememberFocus and onFocusChanged,
    // so they all act on the same focus target. The visual surface and click handling are chained
    // on afterwards.
    var cardModifier = Modifier
        .fillMaxWidth()
        .height(104.dp)
    // Only the first card receives a requester; every other card passes null here and to
    // `belvaLinRememberFocus`.
    if (focusRequester != null) {
        cardModifier = cardModifier.focusRequester(focusRequester)
    }
    // The key uses the destination enum's name, for example "server-hub:FAVOURITES", so each
    // card's remembered-focus key is distinct.
    cardModifier = cardModifier
        .belvaLinRememberFocus(
            key = "server-hub:${option.destination}",
            focusRequester = focusRequester,
        )
        .onFocusChanged { focused = it.isFocused }

    // The glass surface comes after the focus modifiers so it can read `focused`. Padding comes
    // last, so the surface and click area cover the full 104dp tile while only the text is inset.
    Box(
        modifier = cardModifier
            .belvaLinGlassSurface(
                focused = focused,
                shape = BelvaLinShapes.card,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        Column {
            // Focus changes the symbol and title colours, while the subtitle keeps `tertiaryText`
            // in both states.
            Text(
                text = option.symbol,
                color = if (focused) focusText else accentText,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = option.title,
                color = if (focused) Color.White else primaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = option.subtitle,
                color = tertiaryText,
                fontSize = 9.sp,
            )
        }
    }
}
