/*
 * Shared Compose pieces for a TV home screen: a glass-style surface modifier, a full-screen
 * backdrop with ambient gradients, a blurred artwork layer pinned to screen coordinates, an action
 * button and a wordmark. Colours come from BelvaLinThemeController.palette and from palette names
 * used without a prefix. belvaLinGlassSurface paints a tint, then a faint gradient fill under the
 * content, then a gradient outline and a focus-animated white outline over it.
 * BelvaLinFrostedArtwork first records its root position and the root size in state during layout,
 * and only then composes the image, measured at that size and shifted back by that position.
 */
package uk.co.belvalin.ui.home

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.size.Precision

/**
 * Selected surfaces use selectedBackground at 82% alpha and the rest use cardBackground at 74%, so
 * a selected surface is slightly more opaque.
 */
internal fun belvaLinGlassTint(palette: BelvaLinPaletteDefinition, selected: Boolean): Color {
    return if (selected) palette.selectedBackground.copy(alpha = 0.82f) else palette.cardBackground.copy(alpha = 0.74f)
}

/**
 * Veil laid over the blurred artwork in BelvaLinFrostedArtwork, at 72% of the app background.
 */
internal fun belvaLinFrostedTint(palette: BelvaLinPaletteDefinition): Color {
    return palette.appBackground.copy(alpha = 0.72f)
}

/**
 * Layer order is an optional shadow, then the clip, then the tint, then the cached drawing. The
 * shadow comes before the clip, so it is drawn outside the shape rather than cut off by it.
 */
@Composable
internal fun Modifier.belvaLinGlassSurface(
    focused: Boolean = false,
    selected: Boolean = false,
    shape: Shape = BelvaLinShapes.panel,
    clear: Boolean = false,
    elevated: Boolean = true
): Modifier {
    // Runs from 0 to 1 over 170 ms. The State object, not its value, goes into the draw lambda, so
    // the value is read at draw time and focus changes only redraw the surface.
    val focusProgress = animateFloatAsState(
        targetValue = if (focused) 1f else 0f,
        animationSpec = tween(170),
        label = "GlassFocus"
    )
    // A clear surface uses cardBackground at 24% alpha and ignores selected.
    val tint = if (clear) cardBackground.copy(alpha = 0.24f) else belvaLinGlassTint(BelvaLinThemeController.palette, selected)
    val fill = Brush.linearGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.075f),
            Color.White.copy(alpha = 0.002f),
            Color.White.copy(alpha = 0.025f),
        )
    )
    val stroke = Brush.linearGradient(
        colors = listOf(
            Color.White.copy(alpha = 0.52f),
            Color.White.copy(alpha = 0.035f),
            Color.White.copy(alpha = 0.24f),
        )
    )
    // Keyed on the shape and on the State object, which stays the same across recompositions, so
    // the lambda is rebuilt only when the shape changes. drawWithCache reruns the block when the
    // size changes, which rebuilds the outline for the new size.
    val drawSurface: CacheDrawScope.() -> DrawResult = remember(shape, focusProgress) {
        {
            val outline = shape.createOutline(size, layoutDirection, this)
            // The 1.5 dp width becomes pixels here, for example 3 px at density 2.
            val strokeStyle = Stroke(width = 1.5.dp.toPx())
            // The fill goes under the content and both outlines go over it. The white outline's
            // alpha is progress times 0.95: 0 when unfocused and 0.95 when fully focused.
            onDrawWithContent {
                drawRect(brush = fill)
                drawContent()
                drawOutline(outline, brush = stroke, style = strokeStyle)
                drawOutline(
                    outline,
                    color = Color.White,
                    alpha = focusProgress.value * 0.95f,
                    style = strokeStyle
                )
            }
        }
    }
    return this
        .then(
            if (elevated) {
                Modifier.shadow(
                    elevation = 10.dp,
                    shape = shape,
                    ambientColor = Color.Black.copy(alpha = 0.10f),
                    spotColor = Color.Black.copy(alpha = 0.16f),
                )
            } else {
                Modifier
            }
        )
        .clip(shape)
        .background(tint)
        .drawWithCache(drawSurface)
}

/**
 * Same glass look with the compact shape as default, always elevated and never clear.
 */
@Composable
internal fun Modifier.belvaLinInteractiveSurface(
    focused: Boolean,
    selected: Boolean = false,
    shape: Shape = BelvaLinShapes.compact,
): Modifier = belvaLinGlassSurface(focused = focused, selected = selected, shape = shape)

/**
 * Draws two radial glows. One is centred at 84% width and 12% height with a radius of 62% of the
 * width. The other is centred at 12% width on the bottom edge with a radius of 50% of the width.
 * On a 1920×1080 canvas the first is centred at (1613, 130) with a radius of about 1190. Both
 * radii scale with the width only.
 */
@Composable
internal fun BelvaLinAtmosphere(modifier: Modifier = Modifier) {
    val p = BelvaLinThemeController.palette
    // Keyed on the palette, so a theme change rebuilds the gradients.
    val drawAtmosphere: DrawScope.() -> Unit = remember(p) {
        {
            val w = size.width
            val h = size.height
            drawRect(
                brush = Brush.radialGradient(
                    colors = p.homeAmbientPrimary,
                    center = Offset(w * 0.84f, h * 0.12f),
                    radius = w * 0.62f,
                )
            )
            drawRect(
                brush = Brush.radialGradient(
                    colors = p.homeAmbientSecondary,
                    center = Offset(w * 0.12f, h * 1f),
                    radius = w * 0.50f,
                )
            )
        }
    }
    Canvas(modifier = modifier, onDraw = drawAtmosphere)
}

@Composable
internal fun BelvaLinCanvas(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // Paint order is the background brush, the glows, the dither layer, then the content on top.
    // matchParentSize keeps the dither box from affecting the container's size.
    Box(modifier = modifier.fillMaxSize().background(homeBackgroundBrush)) {
        BelvaLinAtmosphere(modifier = Modifier.fillMaxSize())
        Box(modifier = Modifier.matchParentSize().belvaLinDither())
        content()
    }
}

@Composable
internal fun BelvaLinFrostedArtwork(imageUrl: String?, modifier: Modifier = Modifier) {
    // A null or blank URL composes nothing, not even the tint veil.
    if (imageUrl.isNullOrBlank()) return
    val context = LocalContext.current
    val containerOffset = remember { mutableStateOf(IntOffset.Zero) }
    val artworkSize = remember { mutableStateOf(IntSize.Zero) }
    // Requests a 32×18 decode, a 16:9 thumbnail. Crop scaling and the 20 dp blur hide the low
    // resolution.
    val imageRequest = remember(imageUrl, context) {
        ImageRequest.Builder(context)
            .data(imageUrl)
            .size(32, 18)
            .precision(Precision.EXACT)
            .build()
    }
    // Measures the artwork at root size and shifts it back by the container's root offset
    // so the blurred image stays aligned with the screen.
    val placeBlurredLayer: MeasureScope.(Measurable, Constraints) -> MeasureResult = remember {
        { measurable, constraints ->
            val imagePlaceable = measurable.measure(
                Constraints.Companion.fixed(artworkSize.value.width, artworkSize.value.height)
            )
            // Reports the incoming maximum size as its own size, then places the root-sized image
            // at the negative container offset. A container at (400, 200) places the image at
            // (-400, -200). The clip then shows only the slice of the full-screen image that lies
            // behind the container.
            layout(constraints.maxWidth, constraints.maxHeight) {
                imagePlaceable.place(-containerOffset.value.x, -containerOffset.value.y)
            }
        }
    }
    // Writing these states after layout triggers another pass. On the first frame the size is
    // still zero, so the image waits until the second pass. Positions are truncated to whole
    // pixels.
    val captureArtworkPosition = remember {
        { coordinates: LayoutCoordinates ->
            val position = coordinates.positionInRoot()
            containerOffset.value = IntOffset(position.x.toInt(), position.y.toInt())
            artworkSize.value = coordinates.findRootCoordinates().size
        }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .onGloballyPositioned(captureArtworkPosition)
    ) {
        // Skips the image until a real root size is known, so the fixed constraints are never
        // zero.
        if (artworkSize.value.width > 0 && artworkSize.value.height > 0) {
            AsyncImage(
                model = imageRequest,
                contentDescription = null,
                modifier = Modifier.layout(placeBlurredLayer).blur(20.dp),
                contentScale = ContentScale.Crop
            )
        }
        // The tint is drawn even while the image is absent or still loading.
        Box(modifier = Modifier.fillMaxSize().background(belvaLinFrostedTint(BelvaLinThemeController.palette)))
    }
}

@Composable
internal fun BelvaLinActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    enabled: Boolean = true,
    loading: Boolean = false,
    destructive: Boolean = false,
    focusRequester: FocusRequester? = null,
    height: Dp = 36.dp,
    minWidth: Dp = Dp.Unspecified,
    horizontalPadding: Dp = 16.dp,
    highlighted: Boolean? = null,
    focusKey: String = text,
    supportingText: String? = null,
    testTag: String? = null,
) {
    // Tracked locally from onFocusChanged and never set from outside.
    var focused by remember { mutableStateOf(false) }
    // highlighted = true emphasizes the button without focus; null and false leave emphasis to
    // focus alone.
    val emphasized = focused || highlighted == true
    // primary wins over selected when both are set.
    val backgroundColor = when {
        primary -> cardBackground.copy(alpha = 0.88f)
        selected -> selectedBackground
        else -> Color.White.copy(alpha = 0.065f)
    }
    // Loading counts as disabled: no clicks, focus memory is switched off, and the button is
    // dimmed to 45%.
    val isInteractive = enabled && !loading
    // The key is built from focusKey, which defaults to the label, so buttons with equal labels
    // produce the same key unless focusKey is given. The alpha applies to everything drawn after
    // it in the chain.
    val baseModifier = modifier
        .belvaLinRememberFocus("action:$focusKey", focusRequester = focusRequester, enabled = isInteractive)
        .then(focusRequester?.let { Modifier.focusRequester(it) } ?: Modifier)
        .then(testTag?.let { Modifier.testTag(it) } ?: Modifier)
        .heightIn(min = height)
        .widthIn(min = minWidth)
        .onFocusChanged(remember {
            { focusState: FocusState -> focused = focusState.isFocused }
        })
        .alpha(if (isInteractive) 1f else 0.45f)
    // Emphasized buttons get a white fill and a 2 dp white border. Otherwise the border is 0.75
    // dp, at 42% white for primary buttons or 20% for the rest.
    val decoratedModifier = baseModifier
        .clip(BelvaLinShapes.compact)
        .background(if (emphasized) Color.White else backgroundColor)
        .border(
            width = if (emphasized) 2.dp else 0.75.dp,
            color = if (emphasized) Color.White else Color.White.copy(alpha = if (primary) 0.42f else 0.20f),
            shape = BelvaLinShapes.compact,
        )
    // Sets the selected semantics only when highlighted is not null; null leaves selected unset
    // for accessibility services.
    val applySelectedSemantics: SemanticsPropertyReceiver.() -> Unit = remember(highlighted) {
        { highlighted?.let { this.selected = it } }
    }
    // Padding comes after clickable and the clip, so the padded area is inside the click target,
    // fill and border.
    val actionModifier = decoratedModifier
        .semantics(mergeDescendants = false, properties = applySelectedSemantics)
        .clickable(enabled = isInteractive, role = Role.Button, onClick = onClick)
        .padding(horizontal = horizontalPadding, vertical = 8.dp)

    Box(
        modifier = actionModifier,
        contentAlignment = Alignment.Center
    ) {
        // The text is centred when there is no supporting text and start-aligned when there is.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (supportingText == null) Alignment.CenterHorizontally else Alignment.Start,
        ) {
            // While loading, the label is replaced by "Connecting…".
            Text(
                text = if (loading) "Connecting…" else text,
                color = when {
                    // An emphasized button gets a white fill, so its text switches to the app
                    // background colour to stay readable, and this also covers destructive buttons.
                    emphasized -> appBackground
                    destructive -> danger
                    else -> primaryText
                },
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line is dimmed app background on an emphasized white fill, otherwise
            // secondaryTextBright.
            if (supportingText != null) {
                Spacer(Modifier.height(3.dp))
                Text(
                    text = supportingText,
                    color = if (emphasized) appBackground.copy(alpha = 0.72f) else secondaryTextBright,
                    fontSize = 9.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

@Composable
internal fun BelvaLinWordmark(
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // The name is trimmed, and an empty or whitespace-only name falls back to "BelvaLin".
    val appName = LocalBelvaLinBranding.current.appName.trim().ifBlank { "BelvaLin" }
    Text(
        text = appName,
        modifier = modifier,
        color = primaryText,
        fontSize = if (compact) 15.sp else 21.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.4).sp,
        maxLines = 1,
    )
}
