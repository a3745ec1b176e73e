package uk.co.belvalin.ui.home

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry

// Focusable search result row with artwork, title and subtitle, a chevron,
// and a context menu opened by a long press.
@Composable
private fun SearchResultCard(
    title: String,
    subtitle: String,
    imageUrl: String,
    imageFit: Boolean,
    onClick: () -> Unit,
    focusIdentity: String = title,
    watchlistEntry: BelvaLinWatchlistEntry? = null,
    contextActions: List<BelvaLinContextAction> = emptyList()
) {
    // Null when no LocalBelvaLinWatchlist is provided, which leaves only "Open result" in the
    // fallback menu.
    val watchlistAction = LocalBelvaLinWatchlist.current?.action(watchlistEntry)
    var isFocused by remember { mutableStateOf(false) }
    // Keyed on focusIdentity, so when this slot shows a different result the menu starts closed
    // instead of carrying over the last item's open state.
    var menuOpen by remember(focusIdentity) { mutableStateOf(false) }
    val openMenu = { menuOpen = true }
    // The select handler and combinedClickable share onClick and openMenu, so remote keys and
    // touch or click input open the same menu.
    val select = rememberTvSelectKeyHandler(onClick = onClick, onLongClick = openMenu)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .belvaLinRememberFocus("search-result:$focusIdentity")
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
        Box(
            modifier = Modifier
                .width(64.dp)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact),
            contentAlignment = Alignment.TopStart
        ) {
            // Fit insets the art by 7dp inside the 64dp-wide box; Crop fills the box edge to edge.
            BelvaLinArtwork(
                imageUrl = imageUrl,
                title = title,
                contentScale = if (imageFit) ContentScale.Fit else ContentScale.Crop,
                modifier = Modifier.padding(if (imageFit) 7.dp else 0.dp)
            )
        }
        Spacer(Modifier.width(14.dp))
        // The text column takes the width left after the 64dp art, the spacers and the 14dp
        // chevron, so long titles ellipsize rather than push the chevron out.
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
        Text("›", color = if (isFocused) accentBright else secondaryText, fontSize = 20.sp, modifier = Modifier.width(14.dp))
    }
    if (menuOpen) {
        BelvaLinContextMenu(
            title = title,
            actions = contextActions.ifEmpty { listOfNotNull(BelvaLinContextAction("open", "Open result", onClick = onClick), watchlistAction) },
            onDismiss = { menuOpen = false }
        )
    }
}
