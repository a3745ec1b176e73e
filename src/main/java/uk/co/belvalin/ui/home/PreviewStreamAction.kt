/*
 * A no-argument callback that sets the shared preview-stream state to its fixed channel.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.XtreamStream

internal class PreviewStreamAction(
    private val channel: XtreamStream,
    private val previewStreamState: MutableState<XtreamStream?>,
) : () -> Unit { override fun invoke() { previewStreamState.value = channel } }
