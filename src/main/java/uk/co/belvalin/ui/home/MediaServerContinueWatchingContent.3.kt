package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerResumeItem
import uk.co.belvalin.data.iptv.MediaServerSession

@Composable
private fun MediaServerContinueWatchingCard(
    session: MediaServerSession,
    item: MediaServerResumeItem,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // Focus drives both the border colour and the title colour.
    var focused by remember { mutableStateOf(false) }
    var modifier = Modifier.fillMaxWidth()
    if (focusRequester != null) {
        modifier = modifier.focusRequester(focusRequester)
    }
    // A URL is built only for a non-blank backdrop tag; otherwise the card falls back to the
    // item's own image type and tag.
    val backdropUrl = if (!item.backdropImageTag.isNullOrBlank()) {
        MediaServerClient.buildImageUrl(session, item.id, "Backdrop", item.backdropImageTag, 900)
    } else {
        null
    }
    val primaryUrl = MediaServerClient.buildImageUrl(session, item.id, item.imageType, item.imageTag, 900)
    // The backdrop is preferred; the item's own image is the fallback.
    val imageUrl = backdropUrl ?: primaryUrl

    // onFocusChanged sits before clickable so it observes the focus target that clickable adds.
    // Placed after it, focused would never become true. The requester likewise comes first so it
    // reaches that same target.
    Column(
        modifier = modifier
            .belvaLinRememberFocus("continue:${item.id}", focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .clickable { onClick() }
    ) {
        // The clip comes before the background so the fill follows the rounded shape, and the
        // border reuses that shape.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(94.dp)
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0xFF22384A))
                .border(
                    1.dp,
                    if (focused) BelvaLinThemedColor(0xFFD1EBFC) else BelvaLinThemedColor(0x4E6E8CA3),
                    BelvaLinShapes.compact,
                )
        ) {
            // With no usable URL, only the themed background shows through.
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = item.displayTitle,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // Playback progress bar along the bottom edge.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(2.dp)
                    .background(BelvaLinThemedColor(0xCC303946))
            ) {
                // The fill is a share of the track width. A progressFraction of 0.4 fills 40% of
                // the card, and 0 leaves only the darker track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(item.progressFraction)
                        .fillMaxHeight()
                        .background(BelvaLinThemedColor(0xFF8ACBFA))
                )
            }
        }
        Spacer(Modifier.height(7.dp))
        Text(
            text = item.displayTitle,
            color = if (focused) Color.White else BelvaLinThemedColor(0xFFE1E8EE),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // Without a subtitle, its spacer is skipped too, so the title ends the card.
        item.displaySubtitle?.let { subtitle ->
            Spacer(Modifier.height(2.dp))
            Text(
                text = subtitle,
                color = BelvaLinThemedColor(0xFF9AAEBD),
                fontSize = 9.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
