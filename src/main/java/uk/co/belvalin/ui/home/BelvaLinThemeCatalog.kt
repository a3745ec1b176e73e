/*
 * Builds the fixed set of colour palettes the home UI draws with, one per theme preference, and
 * hands them out through paletteFor. One base palette is written out in full. A second base copies
 * it with cooler surfaces. Each theme is one of those two bases passed through accented, which
 * swaps the four accent colours and derives the focus border, focused glass, glows, focus and
 * selection fills and accent gradient from them. All palettes are built once, when the object is
 * first used, and paletteFor returns the same instances on every call.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.graphics.Color
import uk.co.belvalin.data.iptv.BelvaLinThemePreference

/**
 * One palette per theme preference. Every theme starts from the smoked-glass palette and changes
 * only its surfaces and its accent, so text, borders and glass behave the same in all themes.
 */
internal object BelvaLinThemeCatalog {
    /**
     * The only palette with every field given; slate and every theme are copies of it, so a field
     * added to BelvaLinPaletteDefinition needs a value here and then reaches all themes unless a
     * copy overrides it. It must stay above slate and palettes, because object properties are
     * initialised top to bottom and both read it. In each literal the top byte is alpha: 0xFF
     * values are opaque, while border colours such as 0x33FFFFFF are white with a small alpha, so
     * they tint whatever lies beneath.
     */
    private val smokedGlass = BelvaLinPaletteDefinition(
        appBackground = Color(0xFF0E0F11),
        sidebarBackground = Color(0xFF121316),
        cardBackground = Color(0xFF1B1D21),
        selectedBackground = Color(0xFF2A2D33),
        accent = Color(0xFFB9BEC6),
        accentBright = Color(0xFFF2F4F7),
        accentSoft = Color(0xFF6F757E),
        primaryText = Color(0xFFF3F4F6),
        secondaryText = Color(0xFFA3A8B0),
        tertiaryText = Color(0xFF757A82),
        secondaryTextBright = Color(0xFFC9CDD3),
        secondaryTextAlt = Color(0xFFB4B8BF),
        panelBorder = Color(0x33FFFFFF),
        panelBorderLight = Color(0x4DFFFFFF),
        focusBorder = Color(0xFFE9ECF0),
        success = Color(0xFF7FD6A0),
        danger = Color(0xFFF08A8F),
        glassSurfaceStart = Color(0xCC2A2D33),
        glassSurfaceEnd = Color(0xB31C1E22),
        glassSurfaceStartSoft = Color(0x802A2D33),
        glassSurfaceEndSoft = Color(0x661C1E22),
        glassFocusedStart = Color(0xE650555D),
        glassFocusedEnd = Color(0xD93A3E45),
        glassBorder = Color(0x33FFFFFF),
        glassBorderStrong = Color(0x59FFFFFF),
        glassBorderSoft = Color(0x1FFFFFFF),
        accentText = Color(0xFFE4E7EB),
        focusText = Color(0xFFFFFFFF),
        quietText = Color(0xFF8E939B),
        homeBackground = listOf(Color(0xFF0B0C0E), Color(0xFF15171A), Color(0xFF0E0F11)),
        homeAmbientPrimary = listOf(Color(0x1FC9CED6), Color(0x00C9CED6)),
        homeAmbientSecondary = listOf(Color(0x14A0A6AE), Color(0x00A0A6AE)),
        startupBackground = listOf(Color(0xFF0A0B0D), Color(0xFF16181C)),
        startupAmbient = listOf(Color(0x26FFFFFF), Color(0x00FFFFFF)),
        startupShade = listOf(Color(0x00000000), Color(0xCC000000)),
        surface = listOf(Color(0xE6202226), Color(0xD9181A1D)),
        darkSurface = listOf(Color(0xF2141518), Color(0xF20E0F11)),
        focus = listOf(Color(0xFF50555D), Color(0xFF3A3E45)),
        selected = listOf(Color(0xFF34373D), Color(0xFF26292E)),
        accentGradient = listOf(Color(0xFFF2F4F7), Color(0xFFB9BEC6)),
        infoPanel = listOf(Color(0xF21A1C20), Color(0xE6121316)),
    )

    // Slate themes swap the neutral charcoal surfaces for cooler grey ones.
    private val slate = smokedGlass.copy(
        appBackground = Color(0xFF101317),
        sidebarBackground = Color(0xFF14181D),
        cardBackground = Color(0xFF1E232A),
        selectedBackground = Color(0xFF2C333C),
        glassSurfaceStart = Color(0xCC2C333C),
        glassSurfaceEnd = Color(0xB31D2228),
        glassSurfaceStartSoft = Color(0x802C333C),
        glassSurfaceEndSoft = Color(0x661D2228),
        homeBackground = listOf(Color(0xFF0D1014), Color(0xFF171C22), Color(0xFF101317)),
        startupBackground = listOf(Color(0xFF0C0F12), Color(0xFF181D23)),
        surface = listOf(Color(0xE621262D), Color(0xD9191D22)),
        darkSurface = listOf(Color(0xF215191E), Color(0xF2101317)),
        selected = listOf(Color(0xFF363D47), Color(0xFF282E36)),
        infoPanel = listOf(Color(0xF21B2026), Color(0xE614181D)),
    )

    /**
     * Gives a palette the accent of one theme: the accent colours, the glows, the focus and
     * selection fills and the text drawn in the accent.
     */
    private fun BelvaLinPaletteDefinition.accented(
        accent: Color,
        accentBright: Color,
        accentSoft: Color,
        accentText: Color,
    ): BelvaLinPaletteDefinition = copy(
        accent = accent,
        accentBright = accentBright,
        accentSoft = accentSoft,
        accentText = accentText,
        focusBorder = accentBright,
        glassFocusedStart = accentSoft.copy(alpha = 0.90f),
        glassFocusedEnd = accentSoft.copy(alpha = 0.62f),
        homeAmbientPrimary = listOf(accent.copy(alpha = 0.16f), accent.copy(alpha = 0f)),
        homeAmbientSecondary = listOf(accentSoft.copy(alpha = 0.14f), accentSoft.copy(alpha = 0f)),
        startupAmbient = listOf(accent.copy(alpha = 0.20f), accent.copy(alpha = 0f)),
        focus = listOf(accentSoft, accentSoft.copy(alpha = 0.72f)),
        selected = listOf(accentSoft.copy(alpha = 0.42f), selected.last()),
        accentGradient = listOf(accentBright, accent),
    )

    /**
     * STEEL_BLUE maps to the base palette unchanged, and every other theme is smokedGlass or slate
     * passed through accented. Traced for SLATE_PURPLE: focusBorder becomes accentBright
     * 0xFFCDBFFA, and glassFocusedStart is 0xFF54487A at alpha 0.90. The focus fill runs from
     * 0xFF54487A to the same colour at alpha 0.72. The selected fill runs from 0xFF54487A at alpha
     * 0.42 to slate's own last selected colour 0xFF282E36, and accentGradient runs from 0xFFCDBFFA
     * to 0xFFA48FE0. Its text, other borders and surfaces stay those of slate. mapOf keeps the
     * last value for a repeated key, so listing a theme twice would drop the first entry.
     */
    private val palettes: Map<BelvaLinThemePreference, BelvaLinPaletteDefinition> = mapOf(
        BelvaLinThemePreference.STEEL_BLUE to smokedGlass,
        BelvaLinThemePreference.DARK_GLASS to smokedGlass.accented(
            accent = Color(0xFF9EA6B0),
            accentBright = Color(0xFFD9DEE4),
            accentSoft = Color(0xFF4F565F),
            accentText = Color(0xFFC3CAD2),
        ),
        BelvaLinThemePreference.SLATE_PURPLE to slate.accented(
            accent = Color(0xFFA48FE0),
            accentBright = Color(0xFFCDBFFA),
            accentSoft = Color(0xFF54487A),
            accentText = Color(0xFFC7B8F5),
        ),
        BelvaLinThemePreference.MIDNIGHT_TEAL to slate.accented(
            accent = Color(0xFF5EC8C0),
            accentBright = Color(0xFF9FEAE3),
            accentSoft = Color(0xFF2C5F5C),
            accentText = Color(0xFF94DED7),
        ),
        BelvaLinThemePreference.ARCTIC_BLUE to smokedGlass.accented(
            accent = Color(0xFFD2455A),
            accentBright = Color(0xFFF27A8B),
            accentSoft = Color(0xFF6E2230),
            accentText = Color(0xFFF19AA6),
        ),
        BelvaLinThemePreference.EMERALD_NIGHT to slate.accented(
            accent = Color(0xFF7FB8E8),
            accentBright = Color(0xFFBFE0FA),
            accentSoft = Color(0xFF35546E),
            accentText = Color(0xFF9ED4FA),
        ),
        BelvaLinThemePreference.ROYAL_INDIGO to smokedGlass.accented(
            accent = Color(0xFFB5E61E),
            accentBright = Color(0xFFD9FF5C),
            accentSoft = Color(0xFF4F6410),
            accentText = Color(0xFFCFF266),
        ),
        BelvaLinThemePreference.AMBER_SMOKE to smokedGlass.accented(
            accent = Color(0xFFD6A24E),
            accentBright = Color(0xFFF0C982),
            accentSoft = Color(0xFF6B5026),
            accentText = Color(0xFFEBC489),
        ),
    )

    /**
     * getValue throws NoSuchElementException for a preference with no entry in palettes, so each
     * BelvaLinThemePreference needs one there; no fallback palette is used.
     */
    fun paletteFor(theme: BelvaLinThemePreference): BelvaLinPaletteDefinition =
        palettes.getValue(theme)
}
