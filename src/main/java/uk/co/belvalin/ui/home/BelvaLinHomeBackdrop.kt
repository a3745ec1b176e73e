/*
 * Paints the home screen background in layers. BelvaLinHomeBackdrop picks a scene for the current
 * destination and spotlight, loads its artwork with Coil, and caches the decoded image in the
 * shared scene memory under a key built from the scene and the pixel size. Normal scenes crossfade
 * in one layer. Live TV uses a separate layer that fades in and out and keeps its last scene while
 * fading out. BelvaLinHomeAtmosphere draws the gradients and shapes that sit behind it.
 */
package uk.co.belvalin.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import coil3.Image
import coil3.SingletonImageLoader
import coil3.compose.asPainter
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.size.Precision
import coil3.size.Scale
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import uk.co.belvalin.data.iptv.BelvaLinHomeDestination

/**
 * The scene state is only ever written by the LaunchedEffect below. The composable body just reads
 * it, so the image on screen changes only after a load finishes or a cache hit is found.
 */
@Composable
internal fun BelvaLinHomeBackdrop(destination: BelvaLinHomeDestination?, spotlight: BelvaLinHomeSpotlight?, memory: BelvaLinHomeSceneMemory, modifier: Modifier = Modifier, livePreviewAllowed: Boolean = true, onResolvedUrl: (String?) -> Unit = {}) {
    val context = LocalContext.current
    val density = LocalDensity.current
    val currentSpotlight by rememberUpdatedState(spotlight)
    val currentOnResolvedUrl by rememberUpdatedState(onResolvedUrl)
    // With no spotlight the key is empty. A null destination still gives a distinct key, because
    // string templates render null as the text "null".
    val key = spotlight?.artworkKey.orEmpty()
    val sceneKey = "$destination:$key"
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The pixel size is clamped to 1..1920 by 1..1080, so a 2560px-wide screen decodes at 1920
        // and a zero-size layout never requests a zero-size image.
        val width = with(density) { maxWidth.roundToPx() }.coerceIn(1, 1920)
        val height = with(density) { maxHeight.roundToPx() }.coerceIn(1, 1080)
        // This is keyed on memory and size but not on sceneKey, so it only seeds the first scene
        // from the cache; later scene changes arrive through the effect.
        val scene = remember(memory, width, height) {
            val memoryKey = "$sceneKey:$width:$height"
            val memoryImage = if (destination == BelvaLinHomeDestination.LIVE_TV) memory.televisionImage(memoryKey) else memory.image(memoryKey)
            mutableStateOf(BelvaLinHomeScene(sceneKey, destination, memoryImage?.image, spotlight?.television, memoryImage?.programme?.title))
        }
        // A change of scene, memory or size cancels the running load and starts a new one. The
        // spotlight is read through updated state, so the restarted load sees the latest
        // spotlight.
        LaunchedEffect(sceneKey, memory, width, height) {
            val memoryKey = "$sceneKey:$width:$height"
            val activeSpotlight = currentSpotlight
            if (destination == BelvaLinHomeDestination.LIVE_TV) {
                // Live TV always gets a television, falling back to one built from the spotlight
                // title and logo, or to a plain "Live TV".
                val tv = activeSpotlight?.television ?: BelvaLinHomeTelevision(activeSpotlight?.title ?: "Live TV", activeSpotlight?.logoUrl)
                val cached = memory.televisionImage(memoryKey)
                if (cached != null) {
                    currentOnResolvedUrl(cached.url)
                    scene.value = BelvaLinHomeScene(sceneKey, destination, cached.image, tv, cached.programme?.title)
                    return@LaunchedEffect
                }
                // The old image is cleared and a null URL is reported before loading, so listeners
                // do not keep a URL that belongs to the previous scene.
                scene.value = BelvaLinHomeScene(sceneKey, destination, television = tv)
                currentOnResolvedUrl(null)
                // If the user moves on within this pause, the effect is cancelled before any
                // programme or image load begins.
                delay(180)
                val programme = tv.loadProgramme?.invoke()
                // Artwork equal to the channel logo is dropped, so the logo is never used as the
                // backdrop.
                val imageUrl = programme?.artworkUrl?.takeIf { it != tv.logoUrl }
                val candidates = listOfNotNull(belvaLinHighResolutionArtworkUrl(imageUrl), imageUrl).distinct()
                var image: Image? = null
                var resolvedUrl: String? = null
                val targetHeight = 720
                // The decode width stays within 640..1280. For example, 1920 becomes 1280 and 500
                // becomes 640. The height is fixed at 720.
                val targetWidth = width.coerceIn(640, 1280)
                candidates.forEach { candidate ->
                    if (image != null) return@forEach
                    val result = SingletonImageLoader.get(context).execute(
                        ImageRequest.Builder(context).data(candidate).size(targetWidth, targetHeight).scale(Scale.FIT).precision(Precision.EXACT).build()
                    )
                    // Checked after each suspending load, so a cancelled effect stops instead of
                    // writing a stale scene.
                    coroutineContext.ensureActive()
                    // Only landscape images at least 640 wide pass. 1280x720 has a ratio of about
                    // 1.78 and is accepted; 720x720 has a ratio of 1.0 and is rejected. The
                    // coerceAtLeast(1) guards against a zero height.
                    if (result is SuccessResult && result.image.width >= 640 && result.image.width.toFloat() / result.image.height.coerceAtLeast(1) >= 1.25f) {
                        image = result.image
                        resolvedUrl = candidate
                        memory.rememberImage(memoryKey, result.image, candidate, programme)
                    }
                }
                coroutineContext.ensureActive()
                currentOnResolvedUrl(resolvedUrl)
                // If no candidate passes, the scene keeps the television and programme title but
                // has no image.
                scene.value = BelvaLinHomeScene(sceneKey, destination, image, tv, programme?.title)
                return@LaunchedEffect
            }
            val cached = memory.image(memoryKey)
            if (cached != null) {
                currentOnResolvedUrl(cached.url)
                scene.value = BelvaLinHomeScene(sceneKey, destination, cached.image)
                return@LaunchedEffect
            }
            // With neither a URL nor a loader there is nothing to fetch, so the scene is left
            // empty.
            if (activeSpotlight?.imageUrl.isNullOrBlank() && activeSpotlight?.loadBackdrop == null) {
                currentOnResolvedUrl(null)
                scene.value = BelvaLinHomeScene(sceneKey, destination)
                return@LaunchedEffect
            }

            // This is keyed by sceneKey alone, not by size. The block prefers the loader's result
            // and falls back to the spotlight URL.
            val imageUrl = memory.metadata.load(sceneKey) {
                delay(180)
                activeSpotlight?.loadBackdrop?.invoke() ?: activeSpotlight?.imageUrl
            }
            // Try the high-resolution variants first, then the original URLs.
            val candidates = listOfNotNull(belvaLinHighResolutionArtworkUrl(imageUrl), imageUrl, belvaLinHighResolutionArtworkUrl(activeSpotlight?.imageUrl), activeSpotlight?.imageUrl).filter(String::isNotBlank).distinct()
            // Blank entries are dropped and duplicates removed, so a URL is never requested twice
            // in one pass.
            var image: Image? = null
            var resolvedUrl: String? = null
            candidates.forEach { candidate ->
                if (image != null) return@forEach
                val result = SingletonImageLoader.get(context).execute(
                    ImageRequest.Builder(context).data(candidate)
                        .size(width, height)
                        .scale(Scale.FIT)
                        .precision(Precision.EXACT)
                        .build()
                )
                coroutineContext.ensureActive()
                // Unlike Live TV, any successful decode is accepted here, whatever its shape.
                if (result is SuccessResult) {
                    image = result.image
                    resolvedUrl = candidate
                    memory.rememberImage(memoryKey, result.image, candidate)
                }
            }
            coroutineContext.ensureActive()
            currentOnResolvedUrl(resolvedUrl)
            scene.value = BelvaLinHomeScene(sceneKey, destination, image)
        }

        // Live TV scenes draw nothing in this layer, because the fading layer below shows them
        // instead.
        Crossfade(scene.value, animationSpec = tween(420), label = "Home scenery") { value ->
            when {
                value.destination == BelvaLinHomeDestination.LIVE_TV -> Unit
                value.image == null -> Box(Modifier.fillMaxSize())
                else -> androidx.compose.foundation.Image(value.image.asPainter(LocalContext.current), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        // Holds the most recent Live TV scene after scene.value has moved on to another
        // destination.
        val liveScene = remember(memory) { mutableStateOf(scene.value) }
        // Runs after a successful composition, so the copy only ever holds scenes that were
        // actually shown.
        if (scene.value.destination == BelvaLinHomeDestination.LIVE_TV) {
            SideEffect {
                // Keep the last Live TV scene so the exit fade still has something to show.
                liveScene.value = scene.value
            }
        }
        AnimatedVisibility(
            visible = destination == BelvaLinHomeDestination.LIVE_TV,
            enter = fadeIn(tween(420)),
            exit = fadeOut(tween(420)),
        ) {
            // During the exit fade, scene.value already belongs to the new destination, so the
            // remembered Live TV scene is drawn instead.
            val activeLiveScene = if (scene.value.destination == BelvaLinHomeDestination.LIVE_TV) scene.value else liveScene.value
            BelvaLinHomeLiveScene(
                television = activeLiveScene.television ?: BelvaLinHomeTelevision("Live TV"),
                image = activeLiveScene.image,
                programmeTitle = activeLiveScene.programmeTitle,
                livePreview = currentSpotlight.takeIf { destination == BelvaLinHomeDestination.LIVE_TV && livePreviewAllowed }?.television?.preview,
            )
        }
        // The dither layer is placed last, so it covers both the scenery and the Live TV layer.
        Box(Modifier.matchParentSize().belvaLinDither())
    }
}

/**
 * Draws only from the size and the destination, with no image loading. The brushes and paths are
 * rebuilt whenever the draw cache is invalidated.
 */
@Composable
fun BelvaLinHomeAtmosphere(destination: BelvaLinHomeDestination?, modifier: Modifier = Modifier) {
    val background = appBackground
    val ambientColors = BelvaLinThemeController.palette.homeAmbientPrimary
    val liveMode = destination == BelvaLinHomeDestination.LIVE_TV
    val mediaServerMode = destination == BelvaLinHomeDestination.MEDIA_SERVER_HUB
    Box(modifier
        .background(background)
        .semantics(mergeDescendants = false) { contentDescription = (destination?.displayName ?: "Home") + " atmosphere" }
        .drawWithCache {
            // Brushes and paths depend only on the size, so they are built once per cache pass.
            val calmGlow = Brush.radialGradient(
                listOf(Color(0xFF9CAAB7).copy(alpha = 0.22f), Color.Transparent),
                center = Offset(size.width * 0.8f, size.height * 0.4f),
                radius = size.width * 0.68f,
            )
            val separator = Brush.linearGradient(listOf(background, Color(0xFF292D35), background))
            // Four ribbons, each shifted right by 9% of the width; at 1000px wide the offsets are
            // 0, 90, 180 and 270. They start above the top and end below the bottom, so their ends
            // are clipped off.
            val broadcast = if (!liveMode) (0..3).map { index ->
                val offset = index * size.width * 0.09f
                Path().apply {
                    moveTo(size.width * 0.56f + offset, -size.height * 0.30f)
                    cubicTo(size.width * 0.30f + offset, size.height * 0.45f, size.width * 1.16f + offset, size.height * 0.18f, size.width * 0.73f + offset, size.height * 1.20f)
                    lineTo(size.width * 0.90f + offset, size.height * 1.20f)
                    cubicTo(size.width * 1.24f + offset, size.height * 0.12f, size.width * 0.46f + offset, size.height * 0.35f, size.width * 0.69f + offset, -size.height * 0.30f)
                    close()
                }
            } else emptyList()
            val broadcastFill = Brush.linearGradient(listOf(
                Color.White.copy(alpha = 0.005f), Color(0xFFC6D3DE).copy(alpha = 0.13f), Color.White.copy(alpha = 0.015f)
            ))
            // Darkens the left side toward the background colour and fades to nothing on the
            // right.
            val readableTextFade = Brush.horizontalGradient(listOf(
                background.copy(alpha = 0.88f), background.copy(alpha = 0.30f), Color.Transparent
            ))
            // The ambient palette spreads from the top-right corner out to one full width.
            val ambient = Brush.radialGradient(
                ambientColors,
                center = Offset(size.width, 0f),
                radius = size.width,
            )
            // Diagonal planes drawn behind the Media Server destination, back to front.
            val serverPlanes = if (mediaServerMode) (3 downTo 0).map { index ->
                val inset = index * size.width * 0.065f
                val top = size.height * (0.20f + index * 0.045f)
                Path().apply {
                    moveTo(size.width * 0.64f + inset, top)
                    lineTo(size.width * 0.92f + inset, top - size.height * 0.10f)
                    lineTo(size.width * 0.88f + inset, top + size.height * 0.67f)
                    lineTo(size.width * 0.60f + inset, top + size.height * 0.77f)
                    close()
                }
            } else emptyList()
            // The draw order fixes the layering: separator, glow, shapes, text fade, then ambient
            // colour on top.
            onDrawBehind {
                drawRect(separator)
        drawRect(calmGlow)
        // Media Server shows the planes and other non-live destinations show the ribbons. Live TV
        // draws neither, and its ribbon list is empty anyway.
        if (mediaServerMode) serverPlanes.forEach { path ->
            drawPath(path, broadcastFill)
            drawPath(path, Color.White.copy(alpha = 0.06f), style = Stroke(width = 0.7f))
        }
        else if (!liveMode) broadcast.forEach { path ->
            drawPath(path, broadcastFill)
            // The ribbon outlines are fainter than the plane outlines, which use an alpha of 0.06
            // instead of 0.035.
            drawPath(path, Color.White.copy(alpha = 0.035f), style = Stroke(width = 0.7f))
        }
        drawRect(readableTextFade)
        drawRect(ambient)
            }
        })
}
