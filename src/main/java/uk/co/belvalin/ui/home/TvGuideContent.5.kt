package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

private val GuideCategoryWidth = 138.dp

@Composable
private fun TvGuidePreviewPanel(
    session: XtreamSession,
    previewEnabled: Boolean,
    controller: LiveTvPlayerController,
    categoryName: String,
    stream: XtreamStream?,
    programme: XtreamEpgProgramme?,
    guideLoading: Boolean
) {
    // The row has a fixed height; the 184dp preview box keeps its width and the info panel takes
    // the remaining space through its weight.
    Row(
        modifier = Modifier.fillMaxWidth().height(104.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .width(184.dp)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(Color.Black)
                .border(1.dp, glassBorderStrong, BelvaLinShapes.compact),
            contentAlignment = Alignment.Center
        ) {
            // The player is created only when a stream is selected; with no stream the box shows a
            // static prompt instead.
            if (stream != null) {
                MiniPreviewPlayer(
                    session = session,
                    stream = stream,
                    active = previewEnabled,
                    controller = controller,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("LIVE PREVIEW", color = tertiaryText, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("Select a channel", color = secondaryTextBright, fontSize = 9.5.sp)
                }
            }
        }

        Row(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clip(BelvaLinShapes.compact)
                .background(Brush.linearGradient(listOf(glassSurfaceStart, glassSurfaceEnd)))
                .border(1.dp, glassBorder, BelvaLinShapes.compact)
                .padding(horizontal = 11.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A fixed width keeps the divider and programme column at the same position whatever
            // the category name's length; longer names wrap to two lines, then ellipsize.
            Column(modifier = Modifier.width(GuideCategoryWidth)) {
                Text("CATEGORY", color = tertiaryText, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
                Text(
                    categoryName,
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The divider spans 72% of the row's height, so in the 104dp row it stops short of the
            // top and bottom padding.
            Box(Modifier.width(1.dp).fillMaxHeight(0.72f).background(glassBorder))
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
                // Without a stream, a generic label stands in for the channel name.
                Text(
                    stream?.name ?: "Programme information",
                    color = accentText,
                    fontSize = 8.3.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    when {
                        // A loaded programme wins over the loading flag, so a refresh in progress
                        // never hides guide data already on hand; the fallback text shows only
                        // when neither applies.
                        programme != null -> "${formatProgrammeRange(programme)}   ${programme.title}"
                        guideLoading -> "Loading programme guide…"
                        else -> "No programme information at this time"
                    },
                    color = primaryText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank or whitespace-only description counts as absent, so the spacer and the
                // two-line text are skipped rather than leaving an empty gap under the title.
                val description = programme?.description?.takeIf { it.isNotBlank() }
                if (description != null) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        description,
                        color = secondaryTextBright,
                        fontSize = 8.4.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
