/*
 * Supplies the home UI's colours and gradient brushes from the palette of the theme that
 * BelvaLinThemeController currently reports, and remaps fixed ARGB colours into that theme.
 * BelvaLinThemedColor looks a colour up in a shared concurrent cache. On a miss, it converts the
 * colour to HSV. If the colour falls in a narrow blue hue band, it shifts the hue and scales
 * saturation and value so that a fixed reference colour would land exactly on a palette colour,
 * then converts back. Every named colour and brush is a getter, so each read follows the current
 * theme rather than one captured at load time.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

// Translated colours, keyed by the 32-bit ARGB value and the active theme.
private val legacyThemeColourCache = ConcurrentHashMap<Long, Color>()

/**
 * The key puts the low 32 bits of the ARGB in the lower half and the theme ordinal in the upper
 * half, so one colour under two themes gets two entries. Entries are never removed, so the map
 * grows with each distinct colour and theme pair. If two threads miss at once, getOrPut on a
 * ConcurrentMap may run the translation twice, but only one result is stored and returned.
 */
fun BelvaLinThemedColor(argb: Long): Color {
    val source = Color(argb)
    val cacheKey = (argb and 0xffffffffL) or (BelvaLinThemeController.currentTheme.ordinal.toLong() shl 32)
    return legacyThemeColourCache.getOrPut(cacheKey) {
        translateLegacySteelBlue(source)
    }
}

private fun translateLegacySteelBlue(source: Color): Color {
    val hsv = source.toBelvaLinHsv()
    val sourceHue = hsv[0]
    val sourceSaturation = hsv[1]
    // Colours outside hues 198 to 220 degrees, or with saturation under 0.07, are returned
    // unchanged. Greys have near-zero saturation, so they always take this path.
    if (sourceHue !in 198f..220f || sourceSaturation < 0.07f) return source

    val palette = BelvaLinThemeController.palette
    // A colour counts as dark when its value is below 0.58, or when it is translucent (alpha under
    // 0.78) with a value below 0.86. For example, value 0.7 at alpha 0.5 is dark, while the same
    // value at alpha 0.9 is light. Dark colours map toward glassSurfaceStart and light ones toward
    // accentText.
    val dark = hsv[2] < 0.58f || (source.alpha < 0.78f && hsv[2] < 0.86f)
    val reference = if (dark) Color(0xFF35536A) else Color(0xFF9ED4FA)
    val target = if (dark) palette.glassSurfaceStart.copy(alpha = 1f) else palette.accentText.copy(alpha = 1f)
    val referenceHsv = reference.toBelvaLinHsv()
    val targetHsv = target.toBelvaLinHsv()
    // The scales send the reference colour exactly onto the target, so a source with twice the
    // reference saturation ends with twice the target saturation, clamped to 1. The 0.001 guard
    // stops a grey or black reference from dividing by zero and leaves that channel unscaled.
    val saturationScale = if (referenceHsv[1] > 0.001f) targetHsv[1] / referenceHsv[1] else 1f
    val valueScale = if (referenceHsv[2] > 0.001f) targetHsv[2] / referenceHsv[2] else 1f
    // The source keeps its hue offset from the reference, so a source 5 degrees above the
    // reference hue comes out 5 degrees above the target hue. The source alpha passes through
    // unchanged.
    return belvaLinColorFromHsv(
        hue = normaliseBelvaLinHue(targetHsv[0] + (sourceHue - referenceHsv[0])),
        saturation = (sourceSaturation * saturationScale).coerceIn(0f, 1f),
        value = (hsv[2] * valueScale).coerceIn(0f, 1f),
        alpha = source.alpha,
    )
}

/**
 * Returns hue in degrees within [0, 360) and saturation and value within [0, 1], clamping channels
 * first so out-of-range values cannot push results outside those bounds. For red 0, green 0.5 and
 * blue 1, blue is the maximum and delta is 1. The hue is 60 × ((0 − 0.5) + 4) = 210, saturation is
 * 1 and value is 1.
 */
private fun Color.toBelvaLinHsv(): FloatArray {
    val red = red.coerceIn(0f, 1f)
    val green = green.coerceIn(0f, 1f)
    val blue = blue.coerceIn(0f, 1f)
    val maximum = maxOf(red, green, blue)
    val delta = maximum - minOf(red, green, blue)
    // A black colour gets saturation 0, and the epsilon keeps it from dividing by zero.
    val saturation = if (maximum <= 0.00001f) 0f else delta / maximum
    val hue = when {
        // Greys have no defined hue, so 0 stands in for it.
        delta <= 0.00001f -> 0f
        // The remainder can be negative when blue exceeds green; normaliseBelvaLinHue wraps it
        // back, for example -30 to 330.
        maximum == red -> 60f * (((green - blue) / delta) % 6f)
        maximum == green -> 60f * (((blue - red) / delta) + 2f)
        else -> 60f * (((red - green) / delta) + 4f)
    }
    return floatArrayOf(normaliseBelvaLinHue(hue), saturation.coerceIn(0f, 1f), maximum.coerceIn(0f, 1f))
}

/**
 * Reverses toBelvaLinHsv. The hue picks one of six 60-degree sectors, chroma is value ×
 * saturation, x is the middle channel, and offset lifts all three channels to the right value. For
 * hue 210, saturation 1 and value 1, the segment is 3.5, chroma is 1, x = 1 − |1.5 − 1| = 0.5 and
 * offset is 0, giving (0, 0.5, 1), which round-trips the example above.
 */
private fun belvaLinColorFromHsv(hue: Float, saturation: Float, value: Float, alpha: Float): Color {
    val segment = normaliseBelvaLinHue(hue) / 60f
    val chroma = value * saturation
    val x = chroma * (1f - abs(segment.mod(2f) - 1f))
    val offset = value - chroma
    val (red1, green1, blue1) = when {
        segment < 1f -> Triple(chroma, x, 0f)
        segment < 2f -> Triple(x, chroma, 0f)
        segment < 3f -> Triple(0f, chroma, x)
        segment < 4f -> Triple(0f, x, chroma)
        segment < 5f -> Triple(x, 0f, chroma)
        else -> Triple(chroma, 0f, x)
    }
    // Each channel is clamped and rounded to one of 256 steps, so 0.5 becomes 128/255, about
    // 0.502.
    fun channel(value: Float) = ((value + offset).coerceIn(0f, 1f) * 255f).roundToInt() / 255f
    return Color(channel(red1), channel(green1), channel(blue1), alpha.coerceIn(0f, 1f))
}

/**
 * Kotlin's % keeps the sign of the dividend, so negative hues need the extra 360; for example,
 * −390 gives −30 and then 330.
 */
private fun normaliseBelvaLinHue(hue: Float): Float {
    val value = hue % 360f
    return if (value < 0f) value + 360f else value
}

/**
 * Each colour getter reads the palette on every access, so callers see the new theme's value after
 * a switch.
 */
val appBackground: Color
    get() = BelvaLinThemeController.palette.appBackground
val sidebarBackground: Color
    get() = BelvaLinThemeController.palette.sidebarBackground
val cardBackground: Color
    get() = BelvaLinThemeController.palette.cardBackground
val selectedBackground: Color
    get() = BelvaLinThemeController.palette.selectedBackground
val accent: Color
    get() = BelvaLinThemeController.palette.accent
val accentBright: Color
    get() = BelvaLinThemeController.palette.accentBright
val accentSoft: Color
    get() = BelvaLinThemeController.palette.accentSoft
val primaryText: Color
    get() = BelvaLinThemeController.palette.primaryText
val secondaryText: Color
    get() = BelvaLinThemeController.palette.secondaryText
val tertiaryText: Color
    get() = BelvaLinThemeController.palette.tertiaryText
val secondaryTextBright: Color
    get() = BelvaLinThemeController.palette.secondaryTextBright
val secondaryTextAlt: Color
    get() = BelvaLinThemeController.palette.secondaryTextAlt
val panelBorder: Color
    get() = BelvaLinThemeController.palette.panelBorder
val panelBorderLight: Color
    get() = BelvaLinThemeController.palette.panelBorderLight
val focusBorder: Color
    get() = BelvaLinThemeController.palette.focusBorder
val success: Color
    get() = BelvaLinThemeController.palette.success
val danger: Color
    get() = BelvaLinThemeController.palette.danger
val glassSurfaceStart: Color
    get() = BelvaLinThemeController.palette.glassSurfaceStart
val glassSurfaceEnd: Color
    get() = BelvaLinThemeController.palette.glassSurfaceEnd
val glassSurfaceStartSoft: Color
    get() = BelvaLinThemeController.palette.glassSurfaceStartSoft
val glassSurfaceEndSoft: Color
    get() = BelvaLinThemeController.palette.glassSurfaceEndSoft
val glassFocusedStart: Color
    get() = BelvaLinThemeController.palette.glassFocusedStart
val glassFocusedEnd: Color
    get() = BelvaLinThemeController.palette.glassFocusedEnd
val glassBorder: Color
    get() = BelvaLinThemeController.palette.glassBorder
val glassBorderStrong: Color
    get() = BelvaLinThemeController.palette.glassBorderStrong
val glassBorderSoft: Color
    get() = BelvaLinThemeController.palette.glassBorderSoft
val accentText: Color
    get() = BelvaLinThemeController.palette.accentText
val focusText: Color
    get() = BelvaLinThemeController.palette.focusText
val quietText: Color
    get() = BelvaLinThemeController.palette.quietText

/**
 * Amber for notices that are not errors, such as partial results. The palette has no such
 * colour, so it stays the same in every theme.
 */
val ScreenAccentAmber: Color = Color(0xFFE6B35C)

/**
 * Every brush getter builds a new Brush from the current palette on each read, and none are
 * cached. appBackgroundBrush and homeBackgroundBrush use the same colours. With no start or end
 * given, Compose runs these linear gradients from the top-left to the bottom-right of the drawn
 * area.
 */
val appBackgroundBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.homeBackground)
/**
 * The sidebar fades from the sidebar colour at 0.98 alpha, through 0.92, into the app background
 * at the bottom.
 */
val sidebarBrush: Brush
    get() = Brush.verticalGradient(
        listOf(
            BelvaLinThemeController.palette.sidebarBackground.copy(alpha = 0.98f),
            BelvaLinThemeController.palette.sidebarBackground.copy(alpha = 0.92f),
            BelvaLinThemeController.palette.appBackground,
        ),
    )
val surfaceBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.surface)
val darkSurfaceBrush: Brush
    get() = Brush.verticalGradient(BelvaLinThemeController.palette.darkSurface)
val focusBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.focus)
val selectedBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.selected)
val accentBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.accentGradient)
val infoPanelBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.infoPanel)
val homeBackgroundBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.homeBackground)
/**
 * Centre and radius are fixed pixel values, so the glow does not move with the size of the drawn
 * area.
 */
val homeAmbientPrimaryBrush: Brush
    get() = Brush.radialGradient(
        colors = BelvaLinThemeController.palette.homeAmbientPrimary,
        center = Offset(430f, 130f),
        radius = 1050f,
    )
val homeAmbientSecondaryBrush: Brush
    get() = Brush.radialGradient(
        colors = BelvaLinThemeController.palette.homeAmbientSecondary,
        center = Offset(1500f, 820f),
        radius = 1250f,
    )
val startupBackgroundBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.startupBackground)
/**
 * With no centre given, Compose centres this radial gradient on the drawn area, and only the
 * radius is fixed.
 */
val startupAmbientBrush: Brush
    get() = Brush.radialGradient(
        colors = BelvaLinThemeController.palette.startupAmbient,
        radius = 920f,
    )
val startupShadeBrush: Brush
    get() = Brush.linearGradient(BelvaLinThemeController.palette.startupShade)
