/*
 * Measures the content in a top-aligned, full-width column at its natural height, then shrinks it
 * uniformly to fit the available height without ever enlarging it, keeping it top-pinned and
 * horizontally centered.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Layout

@Composable
fun BelvaLinFitContent(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    Layout(
        modifier = modifier,
        content = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = horizontalAlignment,
            ) {
                content()
            }
        },
    ) { measurables, constraints ->
        val child = measurables.single()
        // Height is unbounded here so the column reports its full natural height before a scale is
        // chosen.
        val naturalHeight = child.measure(
            constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE),
        )
        val placedHeight = if (constraints.hasBoundedHeight) constraints.maxHeight else naturalHeight.height
        // The scale is placed height over natural height, capped at 1: a 600-pixel column in 300
        // pixels gets 0.5, and zero height keeps 1 to avoid dividing by zero.
        val scale = if (naturalHeight.height == 0) {
            1f
        } else {
            (placedHeight.toFloat() / naturalHeight.height).coerceAtMost(1f)
        }
        layout(constraints.maxWidth, placedHeight) {
            // A top-left origin shrinks toward the left edge, so the x offset re-centers the
            // scaled width: maxWidth 400 and width 400 at scale 0.5 give (400 - 200) / 2 = 100.
            naturalHeight.placeWithLayer(
                (((constraints.maxWidth - naturalHeight.width * scale) / 2f).toInt()),
                0,
            ) {
                scaleX = scale
                scaleY = scale
                transformOrigin = TransformOrigin(0f, 0f)
            }
        }
    }
}
