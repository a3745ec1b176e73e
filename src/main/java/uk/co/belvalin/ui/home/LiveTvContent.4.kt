package uk.co.belvalin.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import uk.co.belvalin.data.iptv.XtreamStream

// A focusable channel row with number, logo, name, now-playing title and
// favourite/selection markers, plus its context menu.
@OptIn(ExperimentalTvMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
private fun ChannelItem(
    number: Int,
    stream: XtreamStream,
    selected: Boolean,
    favourite: Boolean,
    nowPlayingTitle: String?,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    contextActions: List<BelvaLinContextAction> = emptyList(),
) {
    // Keyed on stream.id, so an open menu closes when the row is reused for a different channel
    // instead of reappearing on it.
    var showMenu by remember(stream.id) { mutableStateOf(false) }
    val openMenu = { showMenu = true }
    var isFocused by remember { mutableStateOf(false) }
    // The select key runs onClick while the special key opens the menu, matching the touch path
    // below, where a long press opens the menu and does not call onLongClick directly.
    val keyHandler = rememberTvSelectKeyHandler(onClick = onClick, onLongClick = openMenu)
    Row(
        modifier = Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .height(38.dp)
            .testTag("channel:${stream.id}")
            .belvaLinRememberFocus("live-channel:${stream.id}", focusRequester)
            .onFocusChanged(remember { { focusState: FocusState -> isFocused = focusState.isFocused } })
            .clip(BelvaLinShapes.compact)
            .background(if (isFocused) Brush.linearGradient(listOf(BelvaLinThemedColor(0x665F91B5), BelvaLinThemedColor(0x39496982))) else if (selected) Brush.linearGradient(listOf(BelvaLinThemedColor(0x344F718A), BelvaLinThemedColor(0x243E5E75))) else SolidColor(BelvaLinThemedColor(0x142A4659)))
            .border(width = if (isFocused) 1.dp else if (selected) 1.dp else 0.dp, color = if (isFocused) BelvaLinThemedColor(0xAFCBE7F8) else if (selected) BelvaLinThemedColor(0x4B86A8BE) else Color.Transparent, shape = BelvaLinShapes.compact)
            .onPreviewKeyEvent(keyHandler)
            .combinedClickable(onClick = onClick, onLongClick = openMenu)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 2dp accent bar that is transparent on plain rows, so the layout width stays the same
        // in every state.
        Box(Modifier.width(2.dp).height(20.dp).background(when {
            isFocused -> BelvaLinThemedColor(0xFFE6F5FF)
            selected -> BelvaLinThemedColor(0xFF82C7F5)
            else -> Color.Transparent
        }))
        Spacer(Modifier.width(6.dp))
        // Pads to two digits, so 7 shows as "07"; numbers of three or more digits are left as they
        // are and may crowd the 22dp slot.
        Text(number.toString().padStart(2, '0'), modifier = Modifier.width(22.dp), color = if (isFocused) BelvaLinThemedColor(0xFFDCEAF4) else BelvaLinThemedColor(0xFF8296A7), fontSize = 8.5.sp, fontWeight = FontWeight.Medium)
        Box(Modifier.size(26.dp).clip(BelvaLinShapes.compact).background(BelvaLinThemedColor(0x68324C60)).border(1.dp, BelvaLinThemedColor(0x376F8EA4), BelvaLinShapes.compact), contentAlignment = Alignment.Center) {
            val logo = stream.iconUrl
            // A null, empty or blank icon URL falls back to the first letter of the name; an empty
            // name leaves the tile blank.
            if (!logo.isNullOrBlank()) {
                AsyncImage(model = logo, contentDescription = "${stream.name} logo", modifier = Modifier.fillMaxSize().padding(3.dp), contentScale = ContentScale.Fit)
            } else {
                Text(stream.name.take(1).uppercase(), color = BelvaLinThemedColor(0xFFB5C5D0), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(7.dp))
        Text(stream.name, modifier = Modifier.width(170.dp), color = if (isFocused) Color.White else BelvaLinThemedColor(0xFFE1E8EE), fontSize = 10.sp, fontWeight = if (isFocused || selected) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.width(11.dp))
        // A null title renders as empty text, but the weighted slot still takes the remaining
        // width, so the markers stay right-aligned.
        Text(nowPlayingTitle.orEmpty(), modifier = Modifier.weight(1f), color = if (isFocused) BelvaLinThemedColor(0xFFD6E8F4) else BelvaLinThemedColor(0xFF91A8B9), fontSize = 9.2.sp, fontWeight = if (isFocused) FontWeight.Medium else FontWeight.Normal, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Fixed-width slots keep the star and the trailing marker in the same column whether or
        // not they are shown.
        Box(Modifier.width(18.dp), contentAlignment = Alignment.Center) {
            if (favourite) Text("★", color = if (isFocused) Color.White else BelvaLinThemedColor(0xFF9CCEF1), fontSize = 9.5.sp)
        }
        Box(Modifier.width(14.dp), contentAlignment = Alignment.Center) {
            // Selected rows show a dot in place of the chevron.
            if (selected) Box(Modifier.size(5.dp).clip(RoundedCornerShape(50)).background(if (isFocused) Color.White else BelvaLinThemedColor(0xFF8ACBFA)))
            else Text("›", color = if (isFocused) Color.White else BelvaLinThemedColor(0xFF71889A), fontSize = 11.sp)
        }
    }
    if (showMenu) {
        val closeMenu = { showMenu = false }
        // The favourite toggle is always appended after any caller-supplied actions, so it is the
        // last entry; its label flips with the current favourite state and it runs onLongClick
        // rather than onClick.
        BelvaLinContextMenu(
            title = stream.name,
            actions = contextActions + BelvaLinContextAction("favourite", if (favourite) "Remove from Favourites" else "Add to Favourites", onClick = onLongClick),
            onDismiss = closeMenu,
        )
    }
}
