package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * First click previews a channel and a second click on it plays it with the shown list.
 */
internal class LiveTvPreviewOrPlayAction(
    private val stream: XtreamStream,
    private val onPlayStream: (XtreamStream, List<XtreamStream>) -> Unit,
    private val displayedChannels: List<XtreamStream>,
    private val previewStreamState: MutableState<XtreamStream?>
) : () -> Unit {
    override fun invoke() {
        // A click on the already previewed channel plays it; otherwise it becomes the preview.
        val previewed = previewStreamState.value
        // Streams are compared by id, so an equal channel from a reloaded list still counts as
        // previewed.
        if (previewed?.id == stream.id) {
            onPlayStream(stream, displayedChannels)
        } else {
            previewStreamState.value = stream
        }
    }
}
