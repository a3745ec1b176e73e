/*
 * Maps each display mode to a label and an AspectRatioFrameLayout resize mode.
 */
package uk.co.belvalin.ui.home

import androidx.media3.ui.AspectRatioFrameLayout

enum class BelvaLinVideoDisplayMode(val displayName: String, val resizeMode: Int) {
    FIT("Fit", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    ZOOM("Zoom", AspectRatioFrameLayout.RESIZE_MODE_ZOOM),
    /**
     * Stretch uses the fill mode.
     */
    STRETCH("Stretch", AspectRatioFrameLayout.RESIZE_MODE_FILL);

    /**
     * Cycles Fit, Zoom, Stretch, then back to Fit.
     */
    fun next(): BelvaLinVideoDisplayMode = when (this) {
        FIT -> ZOOM
        ZOOM -> STRETCH
        STRETCH -> FIT
    }
}
