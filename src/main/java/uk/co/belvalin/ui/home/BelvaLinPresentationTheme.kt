/*
 * Wraps screen content in a dark theme built from the current BelvaLinThemeController palette. The
 * palette feeds two schemes: the outer standard Compose Material 3 theme and the inner TV Material
 * 3 theme. Inside both, the default text style is replaced, and BelvaLinFocusHost wraps the
 * content last.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalTextStyle
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

@Composable
fun BelvaLinPresentationTheme(content: @Composable () -> Unit) {
    val palette = BelvaLinThemeController.palette
    // The TV scheme fixes onError to black instead of taking it from the palette.
    val scheme = darkColorScheme(
        primary = palette.accentBright,
        onPrimary = palette.appBackground,
        background = palette.appBackground,
        onBackground = palette.primaryText,
        surface = palette.cardBackground,
        onSurface = palette.primaryText,
        surfaceVariant = palette.selectedBackground,
        onSurfaceVariant = palette.secondaryTextBright,
        error = palette.danger,
        onError = Color.Black,
        border = palette.panelBorderLight
    )
    // Both the Compose Material 3 and the TV Material 3 themes are set from the same palette
    androidx.compose.material3.MaterialTheme(
        colorScheme = androidx.compose.material3.darkColorScheme(
            primary = palette.accentBright,
            onPrimary = palette.appBackground,
            secondary = palette.accent,
            onSecondary = palette.appBackground,
            background = palette.appBackground,
            onBackground = palette.primaryText,
            surface = palette.cardBackground,
            onSurface = palette.primaryText,
            surfaceVariant = palette.selectedBackground,
            onSurfaceVariant = palette.secondaryTextBright,
            error = palette.danger,
            outline = palette.panelBorderLight
        )
    ) {
        // This is the tv.material3 theme, nested inside the Compose theme, so TV components read
        // this scheme while plain Material 3 components read the outer one.
        MaterialTheme(colorScheme = scheme) {
            // This MaterialTheme refers to the TV import, so the default text style is TV
            // bodyMedium with letter spacing forced to zero.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.bodyMedium.copy(letterSpacing = 0.sp)
            ) {
                // BelvaLinFocusHost sits inside both themes and the text style, so it sees the
                // same theme values as the content.
                BelvaLinFocusHost {
                    content()
                }
            }
        }
    }
}
