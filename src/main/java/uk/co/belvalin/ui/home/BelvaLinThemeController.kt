/*
 * Keeps the selected theme in Compose state, so composables reading currentTheme or palette
 * recompose after setTheme; palette is looked up from the catalog on every read, not cached.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import uk.co.belvalin.data.iptv.BelvaLinThemePreference

object BelvaLinThemeController {
    /**
     * Starts as STEEL_BLUE until setTheme is first called.
     */
    private val currentThemeState: MutableState<BelvaLinThemePreference> =
        mutableStateOf(BelvaLinThemePreference.STEEL_BLUE)

    var currentTheme: BelvaLinThemePreference
        get() = currentThemeState.value
        /**
         * The private setter leaves setTheme as the only outside way to change the theme.
         */
        private set(value) {
            currentThemeState.value = value
        }

    val palette: BelvaLinPaletteDefinition
        get() = BelvaLinThemeCatalog.paletteFor(currentTheme)

    fun setTheme(theme: BelvaLinThemePreference) {
        currentTheme = theme
    }
}
