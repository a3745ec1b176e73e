package uk.co.belvalin.ui.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Consumes taps without acting on them. */
private val catalogueNoopTapHandler: PointerInputEventHandler = PointerInputEventHandler {
    // The empty handler still consumes taps so they do not reach content underneath.
    detectTapGestures(onTap = {})
}
