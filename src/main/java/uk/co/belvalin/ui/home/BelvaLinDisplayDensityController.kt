/*
 * Holds the app-wide display density choice as Compose state, starting at STANDARD. Composables
 * that read currentPreference recompose when setPreference changes it, and only setPreference can
 * write it.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import uk.co.belvalin.data.iptv.BelvaLinDisplayDensityPreference

object BelvaLinDisplayDensityController {
    var currentPreference by mutableStateOf(BelvaLinDisplayDensityPreference.STANDARD)
        private set

    fun setPreference(preference: BelvaLinDisplayDensityPreference) {
        currentPreference = preference
    }

    const val COMPACT_LAYOUT_SCALE = 0.84f
    const val COMPACT_TEXT_SCALE = 0.94f
}
