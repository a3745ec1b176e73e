/*
 * Builds a pointer-input handler that calls the given callback each time a single tap is detected.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

private fun dismissOnTapHandler(onDismiss: () -> Unit): PointerInputEventHandler {
    return PointerInputEventHandler { detectTapGestures(onTap = { onDismiss() }) }
}
