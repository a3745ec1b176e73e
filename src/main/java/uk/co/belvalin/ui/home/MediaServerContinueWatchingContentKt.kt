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
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import uk.co.belvalin.data.iptv.MediaServerEpisode
import uk.co.belvalin.data.iptv.MediaServerSession

/**
 * Card for one episode in the continue-watching row: a thumbnail with an optional resume bar, then
 * a title line and, for the resume episode only, a label.
 */
@Composable
private fun MediaServerContinueWatchingEpisodeCard(
    session: MediaServerSession,
    episode: MediaServerEpisode,
    isResumeEpisode: Boolean,
    onClick: () -> Unit,
) {
    // Focus drives both the border colour and the title colour.
    var isFocused by remember { mutableStateOf(false) }
    val imageUrl = MediaServerClient.buildImageUrl(
        session = session,
        itemId = episode.id,
        imageType = "Primary",
        imageTag = episode.primaryImageTag,
        maxHeight = 720,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .belvaLinRememberFocus(
                key = "episode:${episode.id}",
            )
            .onFocusChanged { isFocused = it.isFocused }
            .clickable(onClick = onClick),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(98.dp)
                .clip(BelvaLinShapes.compact)
                .background(BelvaLinThemedColor(0xFF22384A))
                .border(
                    width = 1.dp,
                    color = if (isFocused) {
                        BelvaLinThemedColor(0xFFD1EBFC)
                    } else {
                        BelvaLinThemedColor(0x4E6E8CA3)
                    },
                    shape = BelvaLinShapes.compact,
                ),
        ) {
            // With no usable URL the themed background shows instead of an image.
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = episode.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The bar is drawn only when some progress exists. The inner fill takes that fraction
            // of the 2dp track, so 0.25 fills a quarter of the card width.
            if (episode.resumeFraction > 0f) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(BelvaLinThemedColor(0xCC303946)),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(episode.resumeFraction)
                            .fillMaxHeight()
                            .background(BelvaLinThemedColor(0xFF8ACBFA)),
                    )
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        // Both numbers are zero-padded to two digits: season 3, episode 7 gives "S03E07". Values
        // of 100 or more keep all their digits.
        Text(
            "S${episode.seasonNumber.toString().padStart(2, '0')}E${episode.indexNumber.toString().padStart(2, '0')}  •  ${episode.name}",
            color = if (isFocused) Color.White else BelvaLinThemedColor(0xFFE1E8EE),
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        if (isResumeEpisode) {
            Text(
                "Current Continue Watching episode",
                color = BelvaLinThemedColor(0xFF84BDF0),
                fontSize = 8.5.sp,
            )
        }
    }
}
