/*
 * Renders the home screen's live-TV area. BelvaLinHomeLiveScene layers a live video preview under
 * two gradient scrims, and fades a drawn television placeholder over it until the video reports
 * its first frame. The placeholder, BelvaLinHomeTelevisionScene, sizes and places a 16:9 set, its
 * glow and its stand from the available width and height. It then fills the screen with programme
 * artwork, a channel logo or a plain "TV" mark. The caller supplies the decoded artwork and the
 * programme title; the only image this file requests itself is the channel logo.
 */
package uk.co.belvalin.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.Image
import coil3.compose.AsyncImage
import coil3.compose.ImagePainter
import coil3.request.ImageRequest
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

/**
 * Channel details for a television-style spotlight: channelName captions the placeholder screen
 * and logoUrl feeds its logo request, while preview and loadProgramme default to null.
 */
data class BelvaLinHomeTelevision(
    val channelName: String,
    val logoUrl: String? = null,
    val preview: BelvaLinHomeLivePreview? = null,
    val loadProgramme: (suspend () -> XtreamEpgProgramme?)? = null,
)

/**
 * The placeholder is visible when showPlaceholder is true and either there is no preview or no
 * frame has arrived for the current one. For example, while a preview's first frame is pending,
 * the video and scrims are already composed underneath with the placeholder covering them. Once
 * onReadyChanged reports true, the placeholder fades out over 220 ms. Passing showPlaceholder =
 * false hides it even when there is no preview.
 */
@Composable
fun BelvaLinHomeLiveScene(
    television: BelvaLinHomeTelevision,
    image: Image?,
    programmeTitle: String?,
    livePreview: BelvaLinHomeLivePreview?,
    showPlaceholder: Boolean = true,
) {
    /**
     * These three values key the first-frame flag; with no preview all three are null, so that
     * case keeps one shared flag.
     */
    val sessionIdentity = livePreview?.session
    val channelId = livePreview?.stream?.id
    val controller = livePreview?.controller
    // Reset whenever the preview source changes, so the placeholder shows until the new first frame.
    var hasFirstFrame by remember(sessionIdentity, channelId, controller) {
        mutableStateOf(false)
    }
    Box(Modifier.fillMaxSize()) {
        if (livePreview != null) {
            // The video is the first child, so the scrims and the placeholder that follow it in
            // this Box draw on top of it.
            BelvaLinHomeLiveVideo(
                preview = livePreview,
                onReadyChanged = { hasFirstFrame = it },
            )
            // Left-to-right scrim: nearly opaque at the start edge and almost clear at the end, so
            // the start side of the video stays dark.
            Box(
                Modifier.fillMaxSize()
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                appBackground.copy(alpha = 0.93f),
                                appBackground.copy(alpha = 0.64f),
                                appBackground.copy(alpha = 0.10f),
                            ),
                        ),
                    ),
            )
            Box(
                Modifier.fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                appBackground.copy(alpha = 0.50f),
                                Color.Transparent,
                                appBackground.copy(alpha = 0.90f),
                            ),
                        ),
                    ),
            )
        }
        // AnimatedVisibility keeps the placeholder composed while it fades out, so it dissolves
        // over the video instead of disappearing in one frame.
        AnimatedVisibility(
            visible = showPlaceholder && (livePreview == null || !hasFirstFrame),
            enter = fadeIn(animationSpec = tween(220)),
            exit = fadeOut(animationSpec = tween(220)),
        ) {
            BelvaLinHomeTelevisionScene(
                television = television,
                image = image,
                programmeTitle = programmeTitle,
            )
        }
    }
}

/**
 * Draws a stylised television at fixed fractions of the space it is given, placing every piece by
 * offset from the top-start corner so the whole set scales with its container. On the screen,
 * image takes priority over the channel logo, and the logo over the "TV" text.
 */
@Composable
fun BelvaLinHomeTelevisionScene(
    television: BelvaLinHomeTelevision,
    image: Image?,
    programmeTitle: String?,
) {
    val context = LocalContext.current
    // The logo request is rebuilt only when the context or logoUrl changes, and is null when there
    // is no logoUrl. size(320, 180) bounds the size the logo is decoded at.
    val request =
        remember(context, television.logoUrl) {
            television.logoUrl?.let { url ->
                ImageRequest.Builder(context).data(url).size(320, 180).build()
            }
        }
    BoxWithConstraints(
        Modifier.fillMaxSize().testTag("home-live-placeholder"),
    ) {
        // 16:9 television drawn relative to the available space.
        val tvWidth = maxWidth * 0.30f
        // Worked example in a 1000 × 600 dp space: tvWidth 300 dp, tvHeight 168.75 dp, top 192 dp,
        // start 620 dp and centreX 770 dp, so the set spans x 620–920 dp and y 192–360.75 dp.
        val tvHeight = tvWidth * 9f / 16f
        val top = maxHeight * 0.32f
        val start = maxWidth * 0.62f
        val centreX = start + tvWidth / 2f
        val screenShape = RoundedCornerShape(12.dp)
        val stand = Brush.horizontalGradient(listOf(Color(0xFF606670), Color(0xFF282D35)))
        // Soft glow beneath the set.
        Box(
            Modifier.offset(x = start - tvWidth * 0.05f, y = top + tvHeight * 0.76f)
                .width(tvWidth * 1.10f)
                .height(maxHeight * 0.18f)
                .drawWithCache {
                    // drawWithCache keeps this brush until the size changes; the gradient is
                    // centred with radius half the box width. In the example, the glow box starts
                    // at x 605 dp and y 320.25 dp and is 330 dp wide by 108 dp high. It extends
                    // past both sides of the set, and its top sits behind the set's lower quarter,
                    // which is drawn later and covers it.
                    val glow =
                        Brush.radialGradient(
                            listOf(
                                Color(0xFFA9B9C8).copy(alpha = 0.12f),
                                Color.Transparent,
                            ),
                            Offset(size.width / 2f, size.height / 2f),
                            size.width * 0.5f,
                        )
                    onDrawBehind { drawOval(glow) }
                },
        )
        // Stand neck, centred by starting half its own width left of centreX: 766–774 dp in the
        // example, hanging 18 dp below the screen.
        Box(
            Modifier.offset(x = centreX - maxWidth * 0.004f, y = top + tvHeight)
                .width(maxWidth * 0.008f)
                .height(18.dp)
                .background(stand),
        )
        // The base bar is centred the same way (700–840 dp in the example). Its y of tvHeight + 17
        // dp overlaps the last dp of the 18 dp neck, so the two join without a gap.
        Box(
            Modifier.offset(x = centreX - maxWidth * 0.07f, y = top + tvHeight + 17.dp)
                .width(maxWidth * 0.14f)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.26f),
                            Color.Transparent,
                        ),
                    ),
                ),
        )
        // shadow comes before clip and uses clip = false, so the shadow falls outside the rounded
        // outline instead of being cut off. The 3 dp padding after the border leaves a bezel
        // around the inner screen.
        Box(
            Modifier.offset(x = start, y = top)
                .width(tvWidth)
                .height(tvHeight)
                .shadow(
                    elevation = 24.dp,
                    shape = screenShape,
                    clip = false,
                    ambientColor = Color(0xFF080B10),
                    spotColor = Color(0xFF080B10),
                )
                .clip(screenShape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            Color(0xFF9099A4),
                            Color(0xFF2C323C),
                            Color(0xFF555E69),
                        ),
                    ),
                )
                .border(0.75.dp, Color.White.copy(alpha = 0.28f), screenShape)
                .padding(3.dp),
        ) {
            // The inner radius of 9 dp is the 12 dp outer radius minus the 3 dp bezel, so the
            // corners stay concentric. Children stack in order: artwork or logo, then caption,
            // then the glare overlay last, over everything.
            Box(
                Modifier.fillMaxSize()
                    .clip(RoundedCornerShape(9.dp))
                    .background(
                        Brush.linearGradient(
                            listOf(Color(0xFF29343F), Color(0xFF121820), Color(0xFF34404A)),
                        ),
                    ),
            ) {
                if (image != null) {
                    // The painter is remembered per Image instance, so recomposing with the same
                    // artwork reuses it and new artwork replaces it.
                    val programmePainter = remember(image) { ImagePainter(image) }
                    Image(
                        painter = programmePainter,
                        contentDescription =
                            "${television.channelName} programme artwork",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Fades the artwork to near-opaque dark at the bottom, behind where the
                    // caption column sits.
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.verticalGradient(
                                listOf(
                                    Color.Transparent,
                                    Color(0xFF11161E).copy(alpha = 0.12f),
                                    Color(0xFF11161E).copy(alpha = 0.92f),
                                ),
                            ),
                        ),
                    )
                } else {
                    Box(
                        Modifier.fillMaxSize().background(
                            Brush.radialGradient(
                                listOf(Color(0xFFB7C8DA).copy(alpha = 0.14f), Color.Transparent),
                            ),
                        ),
                    )
                    // request is null exactly when logoUrl is null, so a channel without a logo
                    // URL falls back to the "TV" text.
                    if (request != null) {
                        AsyncImage(
                            model = request,
                            contentDescription = "${television.channelName} channel logo",
                            modifier = Modifier.align(Alignment.Center).size(110.dp, 64.dp),
                            contentScale = ContentScale.Fit,
                        )
                    } else {
                        // An empty clearAndSetSemantics block removes this decorative mark from
                        // the accessibility tree.
                        Text(
                            text = "TV",
                            modifier = Modifier.align(Alignment.Center).clearAndSetSemantics { },
                            color = Color.White.copy(alpha = 0.30f),
                            fontSize = 44.sp,
                            fontWeight = FontWeight.Light,
                            letterSpacing = (-2).sp,
                        )
                    }
                }
                // The caption block is pinned to the bottom-start corner. Its semantics are
                // cleared, so neither line reaches accessibility services and only the artwork or
                // logo content description remains.
                Column(
                    modifier =
                        Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(14.dp)
                            .clearAndSetSemantics { },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = television.channelName,
                        color = Color.White.copy(alpha = 0.90f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The title line and its 3 dp spacer appear only for a non-null, non-blank
                    // title; otherwise the channel name sits alone at the bottom.
                    if (!programmeTitle.isNullOrBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = programmeTitle,
                            color = Color.White.copy(alpha = 0.65f),
                            fontSize = 9.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // Screen glare.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.linearGradient(
                            listOf(
                                Color.White.copy(alpha = 0.13f),
                                Color.Transparent,
                                Color.Transparent,
                            ),
                        ),
                    ),
                )
            }
        }
    }
}
