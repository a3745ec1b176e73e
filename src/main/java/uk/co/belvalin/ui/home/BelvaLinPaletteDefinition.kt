/*
 * Groups a theme's colors into one value with no logic of its own: single Compose Color fields sit
 * alongside List<Color> fields that each hold several colors, and callers read whichever field
 * they need.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.graphics.Color

/**
 * No field has a default, so every color must be given at construction; as a data class, copy()
 * can derive a variant by changing some fields, and equality compares the lists element by
 * element, so their order matters.
 */
data class BelvaLinPaletteDefinition(
    val appBackground: Color,
    val sidebarBackground: Color,
    val cardBackground: Color,
    val selectedBackground: Color,
    val accent: Color,
    val accentBright: Color,
    val accentSoft: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val tertiaryText: Color,
    val secondaryTextBright: Color,
    val secondaryTextAlt: Color,
    val panelBorder: Color,
    val panelBorderLight: Color,
    val focusBorder: Color,
    val success: Color,
    val danger: Color,
    val glassSurfaceStart: Color,
    val glassSurfaceEnd: Color,
    val glassSurfaceStartSoft: Color,
    val glassSurfaceEndSoft: Color,
    val glassFocusedStart: Color,
    val glassFocusedEnd: Color,
    val glassBorder: Color,
    val glassBorderStrong: Color,
    val glassBorderSoft: Color,
    val accentText: Color,
    val focusText: Color,
    val quietText: Color,
    val homeBackground: List<Color>,
    val homeAmbientPrimary: List<Color>,
    val homeAmbientSecondary: List<Color>,
    val startupBackground: List<Color>,
    val startupAmbient: List<Color>,
    val startupShade: List<Color>,
    val surface: List<Color>,
    val darkSurface: List<Color>,
    val focus: List<Color>,
    val selected: List<Color>,
    val accentGradient: List<Color>,
    val infoPanel: List<Color>,
)
