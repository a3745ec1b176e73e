/*
 * Supplies the app's brand composables: three screen-specific brand entry points that each call
 * BelvaLinWordmark, a set of outline navigation icons drawn by hand on a Canvas, a source icon
 * built on those glyphs, and a small version label. BelvaLinNavigationIcon selects a glyph by an
 * exact title string and scales every coordinate to the canvas width and height, so one drawing
 * works at any size. The icon's colour comes from an explicit override or from the active state,
 * with the muted tone taken from the brand colour aliases declared at the top.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlin.math.cos
import kotlin.math.sin
import uk.co.belvalin.R

/**
 * These aliases have custom getters and no backing field, so each read returns whatever the
 * underlying theme value is at that moment instead of a copy captured when the file loads.
 */
private val brandBlue: Color get() = accent
private val brandBlueBright: Color get() = focusText
private val brandBlueDeep: Color get() = accentSoft
private val brandNavy: Color get() = cardBackground
private val brandNavyDeep: Color get() = appBackground
private val brandText: Color get() = primaryText
private val brandMuted: Color get() = secondaryTextAlt

// These entry points all render the shared wordmark.
@Composable
fun BelvaLinSidebarBrand(modifier: Modifier = Modifier) {
    BelvaLinWordmark(modifier)
}

@Composable
fun BelvaLinStartupBrand(modifier: Modifier = Modifier) {
    BelvaLinWordmark(modifier)
}

@Composable
fun BelvaLinLoginBrand(modifier: Modifier = Modifier) {
    BelvaLinWordmark(modifier)
}

@Composable
fun BelvaLinNavigationIcon(
    title: String,
    active: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tintOverride: Color? = null
) {
    // An explicit tint always wins. Otherwise the active state picks the colour: with a null
    // override, active true gives focusText and active false gives brandMuted.
    val iconColor = tintOverride ?: if (active) focusText else brandMuted

    // MultiView uses a bundled drawable icon
    if (title == "MultiView") {
        // The tint filter recolours the bundled drawable with the same colour the hand-drawn
        // glyphs use, so this icon follows the active state and the override like the others.
        Image(
            painter = painterResource(R.drawable.ic_multiview),
            contentDescription = null,
            modifier = modifier.size(size),
            colorFilter = ColorFilter.tint(iconColor)
        )
        // Returning here skips the remember and Canvas calls below, so this title never reaches
        // the drawing lambda.
        return
    }

    // The lambda is rebuilt only when the title or the colour changes. It captures iconColor, so
    // the colour must be a key or a stale colour would be drawn. Size is not a key because the
    // lambda reads the canvas size at draw time.
    val icon: DrawScope.() -> Unit = remember(title, iconColor) {
        {
            // The size parameter shadows DrawScope.size here, so the canvas size is read through this.
            val w = this.size.width
            val h = this.size.height
            // The stroke width is converted with the current density on every draw and does not
            // scale with the icon size. At density 2 it is 3.3 px for a 20 dp icon and for a 28 dp
            // icon alike.
            val strokePx = 1.65.dp.toPx()

            // Titles are matched exactly and case-sensitively. A title with no branch draws
            // nothing and leaves an empty canvas of the requested size.
            when (title) {
                "Home" -> {
                    // The roof is an open three-point stroke, not a closed shape. On a 20 by 20
                    // canvas it runs from (3, 9.6) up to (10, 3.6) and down to (17, 9.6).
                    val roof = Path().apply {
                        moveTo(w * 0.15f, h * 0.48f)
                        lineTo(w * 0.50f, h * 0.18f)
                        lineTo(w * 0.85f, h * 0.48f)
                    }
                    drawPath(
                        roof,
                        iconColor,
                        style = Stroke(strokePx, cap = StrokeCap.Round)
                    )
                    // The body's top edge at 0.44h sits just above the roof ends at 0.48h, so the
                    // roof overlaps the walls and no gap shows.
                    drawRoundRect(
                        iconColor,
                        topLeft = Offset(w * 0.27f, h * 0.44f),
                        size = Size(w * 0.46f, h * 0.38f),
                        cornerRadius = CornerRadius(w * 0.05f),
                        style = Stroke(strokePx)
                    )
                }

                "Media Server" -> {
                    // The rows start at 0.16h, 0.41h and 0.66h and are each 0.18h tall, which
                    // leaves 0.07h gaps and ends the stack at 0.84h. The middle row is drawn at
                    // reduced alpha.
                    repeat(3) { row ->
                        val top = h * (0.16f + row * 0.25f)
                        drawRoundRect(
                            if (row == 1) iconColor.copy(alpha = 0.62f)
                            else iconColor,
                            topLeft = Offset(w * 0.14f, top),
                            size = Size(w * 0.72f, h * 0.18f),
                            cornerRadius = CornerRadius(w * 0.045f),
                            style = Stroke(strokePx)
                        )
                        // The filled dot is centred vertically in its row because 0.09h is half
                        // the 0.18h row height.
                        drawCircle(
                            iconColor,
                            radius = w * 0.025f,
                            center = Offset(w * 0.73f, top + h * 0.09f)
                        )
                    }
                }

                "Favourites" -> {
                    val center = Offset(w / 2f, h / 2f)
                    val outer = this.size.minDimension * 0.39f
                    val inner = outer * 0.43f
                    val path = Path()
                    // Ten vertices lie 36 degrees apart, starting at -90 degrees, which points up
                    // because y grows downward. Even vertices use the outer radius and odd
                    // vertices the inner one, which gives a five-point star. On a 20 by 20 canvas
                    // the outer radius is 7.8 and the inner radius is about 3.35.
                    repeat(10) { point ->
                        val angle = Math.toRadians(point * 36.0 - 90.0)
                        val radius = if (point % 2 == 0) outer else inner
                        val x = center.x + cos(angle).toFloat() * radius
                        val y = center.y + sin(angle).toFloat() * radius
                        if (point == 0) path.moveTo(x, y) else path.lineTo(x, y)
                    }
                    // Closing the path joins the last inner vertex back to the top point.
                    path.close()
                    drawPath(
                        path,
                        iconColor,
                        style = Stroke(strokePx, cap = StrokeCap.Round)
                    )
                }

                "Watchlist" -> {
                    // The outline is a rectangle whose bottom edge is replaced by a notch that
                    // rises to 0.68h at the centre, and close() returns to the top-left corner.
                    val pennant = Path().apply {
                        moveTo(w * 0.26f, h * 0.15f)
                        lineTo(w * 0.74f, h * 0.15f)
                        lineTo(w * 0.74f, h * 0.86f)
                        lineTo(w * 0.50f, h * 0.68f)
                        lineTo(w * 0.26f, h * 0.86f)
                        close()
                    }
                    drawPath(
                        pennant,
                        iconColor,
                        style = Stroke(strokePx, cap = StrokeCap.Round)
                    )
                }

                "Live TV" -> {
                    drawRoundRect(
                        iconColor,
                        topLeft = Offset(w * 0.10f, h * 0.20f),
                        size = Size(w * 0.80f, h * 0.52f),
                        cornerRadius = CornerRadius(w * 0.07f),
                        style = Stroke(strokePx)
                    )
                    // The stand starts at the screen's bottom edge: 0.20h plus 0.52h gives 0.72h.
                    drawLine(
                        iconColor,
                        Offset(w * 0.50f, h * 0.72f),
                        Offset(w * 0.50f, h * 0.82f),
                        strokePx,
                        StrokeCap.Round
                    )
                    drawLine(
                        iconColor,
                        Offset(w * 0.35f, h * 0.84f),
                        Offset(w * 0.65f, h * 0.84f),
                        strokePx,
                        StrokeCap.Round
                    )
                }

                "Movies" -> {
                    drawRoundRect(
                        iconColor,
                        topLeft = Offset(w * 0.12f, h * 0.22f),
                        size = Size(w * 0.76f, h * 0.60f),
                        cornerRadius = CornerRadius(w * 0.06f),
                        style = Stroke(strokePx)
                    )
                    // The perforation dots sit at x 0.27w, 0.50w and 0.73w, near the frame's top
                    // edge at 0.32h and its bottom edge at 0.72h.
                    repeat(3) { index ->
                        val x = w * (0.27f + index * 0.23f)
                        drawCircle(
                            iconColor.copy(alpha = 0.62f),
                            radius = w * 0.035f,
                            center = Offset(x, h * 0.32f)
                        )
                        drawCircle(
                            iconColor.copy(alpha = 0.62f),
                            radius = w * 0.035f,
                            center = Offset(x, h * 0.72f)
                        )
                    }
                    // With no stroke style this triangle is filled. Its tip at 0.515h is the
                    // midpoint of 0.40h and 0.63h, so it points straight right.
                    drawPath(
                        Path().apply {
                            moveTo(w * 0.44f, h * 0.40f)
                            lineTo(w * 0.44f, h * 0.63f)
                            lineTo(w * 0.62f, h * 0.515f)
                            close()
                        },
                        color = iconColor
                    )
                }

                "Series" -> {
                    // Each frame moves right and up by the same amount, 0.08w times its index, so
                    // the vertical shift also follows the width. Frame 0 is drawn first at full
                    // colour, and the dimmed frames behind it are drawn over it.
                    repeat(3) { index ->
                        val offset = w * 0.08f * index
                        val lineColor = if (index == 0) iconColor else iconColor.copy(alpha = 0.62f)
                        drawRoundRect(
                            lineColor,
                            topLeft = Offset(w * 0.13f + offset, h * 0.31f - offset),
                            size = Size(w * 0.57f, h * 0.46f),
                            cornerRadius = CornerRadius(w * 0.06f),
                            style = Stroke(strokePx)
                        )
                    }
                }

                "Sports", "Football" -> {
                    // Both titles draw the same ball glyph.
                    val center = Offset(w / 2f, h / 2f)
                    val radius = this.size.minDimension * 0.36f
                    drawCircle(
                        iconColor,
                        radius = radius,
                        center = center,
                        style = Stroke(strokePx)
                    )
                    // The pentagon's radius is 0.36 of the circle radius, with vertices 72 degrees
                    // apart starting at the top.
                    val pentagon = Path()
                    repeat(5) { point ->
                        val angle = Math.toRadians(point * 72.0 - 90.0)
                        val x = center.x + cos(angle).toFloat() * radius * 0.36f
                        val y = center.y + sin(angle).toFloat() * radius * 0.36f
                        if (point == 0) pentagon.moveTo(x, y) else pentagon.lineTo(x, y)
                    }
                    pentagon.close()
                    drawPath(
                        pentagon,
                        iconColor,
                        style = Stroke(strokePx * 0.85f, cap = StrokeCap.Round)
                    )
                    // The spokes use the same angles as the pentagon, so each one starts at a
                    // pentagon vertex. Each runs out to 0.83 of the radius with a thinner, dimmed
                    // stroke.
                    repeat(5) { point ->
                        val angle = Math.toRadians(point * 72.0 - 90.0)
                        drawLine(
                            iconColor.copy(alpha = 0.62f),
                            start = Offset(
                                center.x + cos(angle).toFloat() * radius * 0.36f,
                                center.y + sin(angle).toFloat() * radius * 0.36f
                            ),
                            end = Offset(
                                center.x + cos(angle).toFloat() * radius * 0.83f,
                                center.y + sin(angle).toFloat() * radius * 0.83f
                            ),
                            strokeWidth = strokePx * 0.72f,
                            cap = StrokeCap.Round
                        )
                    }
                }

                "Search" -> {
                    // On a square canvas the lens rim along the diagonal lies at about 0.43 + 0.27
                    // × 0.707 ≈ 0.62, so the handle starts at the rim.
                    drawCircle(
                        iconColor,
                        radius = this.size.minDimension * 0.27f,
                        center = Offset(w * 0.43f, h * 0.42f),
                        style = Stroke(strokePx)
                    )
                    drawLine(
                        iconColor,
                        Offset(w * 0.62f, h * 0.62f),
                        Offset(w * 0.84f, h * 0.84f),
                        strokePx,
                        StrokeCap.Round
                    )
                }

                "Settings" -> {
                    val center = Offset(w / 2f, h / 2f)
                    drawCircle(
                        iconColor,
                        radius = this.size.minDimension * 0.23f,
                        center = center,
                        style = Stroke(strokePx)
                    )
                    // The hub is a dimmed ring, not a filled dot, because it is drawn with a
                    // stroke style.
                    drawCircle(
                        iconColor.copy(alpha = 0.62f),
                        radius = this.size.minDimension * 0.08f,
                        center = center,
                        style = Stroke(strokePx)
                    )
                    // The eight teeth are spaced 45 degrees apart, starting at 0 degrees, which
                    // points right. Each tooth runs from 0.30 to 0.40 of the smaller side, which
                    // leaves a gap outside the 0.23 ring.
                    repeat(8) { spoke ->
                        val angle = Math.toRadians(spoke * 45.0)
                        drawLine(
                            iconColor,
                            start = Offset(
                                center.x + cos(angle).toFloat() * this.size.minDimension * 0.30f,
                                center.y + sin(angle).toFloat() * this.size.minDimension * 0.30f
                            ),
                            end = Offset(
                                center.x + cos(angle).toFloat() * this.size.minDimension * 0.40f,
                                center.y + sin(angle).toFloat() * this.size.minDimension * 0.40f
                            ),
                            strokeWidth = strokePx,
                            cap = StrokeCap.Round
                        )
                    }
                }
            }
        }
    }

    // Modifier.size sets the width and height to the same value, so w equals h. The passed
    // modifier is applied before the size.
    Canvas(modifier.size(size), icon)
}

@Composable
fun BelvaLinSourceIcon(
    source: String,
    active: Boolean,
    modifier: Modifier = Modifier
) {
    // "IPTV" in any letter case maps to the Live TV glyph, and every other string, including an
    // empty one, maps to Media Server. The size is fixed at 28 dp, and with no override the colour
    // follows the active state.
    BelvaLinNavigationIcon(
        title = if (source.equals("IPTV", ignoreCase = true)) "Live TV" else "Media Server",
        active = active,
        modifier = modifier,
        size = 28.dp
    )
}

@Composable
fun BelvaLinVersionLine(version: String, modifier: Modifier = Modifier) {
    // The colour here is a fixed literal rather than one of the brand aliases, so it does not
    // change with the theme values used elsewhere in this file.
    Text(
        text = version,
        modifier = modifier,
        color = Color(0xFF596B85),
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium
    )
}
