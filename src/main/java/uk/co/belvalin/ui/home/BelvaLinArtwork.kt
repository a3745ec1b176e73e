/*
 * Shows a title's artwork filling its box over a dark gradient. It builds an ordered,
 * de-duplicated list of candidate image URLs and loads one at a time with Coil, moving to the next
 * candidate after each load error until the list runs out. Until an image succeeds, a placeholder
 * shows the title's first character above a thin accent rule. The load callbacks set shared loaded
 * and unavailable flags, which control both the placeholder and the accessibility state text. A
 * positive focusProgress draws a top sheen and a bottom line whose opacity scales with it.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.size.Precision
import coil3.size.Scale

@Composable
fun BelvaLinArtwork(
    imageUrl: String?,
    title: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    focusProgress: Float = 0f,
    highResolution: Boolean = false,
    fallbackImageUrl: String? = null,
) {
    val p = BelvaLinThemeController.palette
    val context = LocalContext.current
    // Keyed on all three inputs, so changing any of them rebuilds the list and, through the keyed
    // state below, restarts loading. In high-resolution mode the order is high-res primary,
    // primary, high-res fallback, fallback. Otherwise only imageUrl is tried and fallbackImageUrl
    // is ignored.
    val imageUrls = remember(imageUrl, fallbackImageUrl, highResolution) {
        val candidateUrls = if (highResolution) {
            listOf(
                belvaLinHighResolutionArtworkUrl(imageUrl),
                imageUrl,
                belvaLinHighResolutionArtworkUrl(fallbackImageUrl),
                fallbackImageUrl,
            )
        } else {
            listOf(imageUrl)
        }
        // Nulls and blank strings are dropped, and distinct keeps the first occurrence of each
        // URL. If a high-res URL equals its source URL, that URL is tried only once. The list is
        // empty when every candidate is null or blank.
        candidateUrls.filterNotNull().filter { it.isNotBlank() }.distinct()
    }
    // All three values are keyed on imageUrls, so a new list starts at index 0 with the
    // placeholder showing and no unavailable state.
    var finalArtworkIndex by remember(imageUrls) { mutableStateOf(0) }
    var artworkLoaded by remember(imageUrls) { mutableStateOf(false) }
    var artworkUnavailable by remember(imageUrls) { mutableStateOf(false) }
    // getOrNull returns null for an empty list, and then no AsyncImage is composed. Because
    // finalArtworkIndex is a key, advancing it after an error builds a new model, which starts a
    // new load.
    val finalArtworkModel = remember(context, imageUrls, finalArtworkIndex, highResolution) {
        imageUrls.getOrNull(finalArtworkIndex)?.let { finalUrl ->
            if (highResolution) {
                // High-resolution requests ask for an exact 1920x1080 size scaled to fit, with a
                // 160 ms crossfade. The low-resolution path passes the bare URL string and uses
                // Coil's default sizing.
                ImageRequest.Builder(context)
                    .data(finalUrl)
                    .size(width = 1920, height = 1080)
                    .scale(Scale.FIT)
                    .precision(Precision.EXACT)
                    .crossfade(160)
                    .build()
            } else {
                finalUrl
            }
        }
    }
    // A blank or whitespace-only title falls back to "M".
    val initial = remember(title) {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty()) {
            "M"
        } else {
            // The first code point is taken rather than the first char, so a character made of a
            // surrogate pair is not cut in half.
            String(Character.toChars(cleanTitle.codePointAt(0))).uppercase()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(p.darkSurface),
            )
            .semantics {
                contentDescription = title
                // With an empty URL list no request is ever made, so the artwork is reported as
                // unavailable at once rather than as loading.
                if (imageUrls.isNotEmpty() && !artworkUnavailable) {
                    // Once the image has loaded, no state description is set and only the title is
                    // announced.
                    if (!artworkLoaded) {
                        stateDescription = "Loading artwork"
                    }
                } else {
                    stateDescription = "Artwork unavailable"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder is drawn underneath the image until a load succeeds. It shows while
        // loading and stays after the last candidate fails.
        if (!artworkLoaded) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(p.glassSurfaceStartSoft, Color.Transparent),
                        ),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Semantics are cleared so the single initial is not announced alongside the title
                // description on the outer box.
                Column(
                    modifier = Modifier.clearAndSetSemantics { },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = initial,
                        color = p.accentText.copy(alpha = 0.78f),
                        fontSize = 42.sp,
                        fontWeight = FontWeight.Normal,
                        fontFamily = FontFamily.SansSerif,
                    )
                    Spacer(Modifier.height(8.dp))
                    Box(
                        modifier = Modifier
                            .width(24.dp)
                            .height(1.dp)
                            .background(
                                Brush.horizontalGradient(
                                    listOf(
                                        Color.Transparent,
                                        p.accentBright.copy(alpha = 0.45f),
                                        Color.Transparent,
                                    ),
                                ),
                            ),
                    )
                }
            }
        }

        if (finalArtworkModel != null) {
            AsyncImage(
                model = finalArtworkModel,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onLoading = {
                    artworkLoaded = false
                    artworkUnavailable = false
                },
                onSuccess = {
                    artworkLoaded = true
                    artworkUnavailable = false
                },
                onError = {
                    artworkLoaded = false
                    // Move on to the next candidate URL before giving up.
                    if (finalArtworkIndex + 1 < imageUrls.size) {
                        // For example, with three URLs, errors at indices 0 and 1 each move to the
                        // next URL. An error at index 2 sets artworkUnavailable.
                        finalArtworkIndex += 1
                        artworkUnavailable = false
                    } else {
                        artworkUnavailable = true
                    }
                },
                contentScale = contentScale,
            )
        }

        if (focusProgress > 0f) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The sheen covers the top 28 dp, or the whole height if the box is shorter. Its
                // white alpha reaches 0.14 at focusProgress 1.
                val topHeight = minOf(28.dp.toPx(), size.height)
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color.White.copy(alpha = focusProgress * 0.14f),
                            Color.Transparent,
                        ),
                        endY = topHeight,
                    ),
                    size = Size(size.width, topHeight),
                )
                // The line sits half a dp above the bottom edge, so the centred 1 dp stroke stays
                // inside the box. Its focus colour uses focusProgress as alpha and fades to
                // transparent at both ends.
                drawLine(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            p.focusText.copy(alpha = focusProgress),
                            Color.Transparent,
                        ),
                    ),
                    start = Offset(0f, size.height - 0.5.dp.toPx()),
                    end = Offset(size.width, size.height - 0.5.dp.toPx()),
                    strokeWidth = 1.dp.toPx(),
                )
            }
        }
    }
}
