/*
 * Loads seek-preview data for a playback item and draws a small card for the frame at a seek
 * position. rememberBelvaLinSeekPreviews fetches a BelvaLinSeekPreviewSource through
 * BelvaLinSeekPreviewClient and tags the result with a token for the current session, item and
 * source, so a late result for an earlier key is discarded. BelvaLinSeekPreview asks that source
 * for the frame at a position and waits briefly before loading the frame's image. Decoded sheets
 * are cached in a SeekPreviewImages that is cleared when the source changes or the card leaves
 * composition. The card shows the image or a status message, then a caption with the frame's time.
 */
package uk.co.belvalin.ui.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinSeekFrame
import uk.co.belvalin.data.iptv.BelvaLinSeekPreviewClient
import uk.co.belvalin.data.iptv.BelvaLinSeekPreviewSource
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerSession

// Thumbnail card previewing the frame at a seek position.

private val SeekPreviewWidth = 146.dp
private val SeekPreviewHeight = 76.dp
/**
 * Wait before each image load. Rapid seeking changes the frame, which cancels the pending load, so
 * only positions held for 100 ms start a download.
 */
private const val SEEK_PREVIEW_DEBOUNCE_MS = 100L

@Composable
internal fun rememberBelvaLinSeekPreviews(
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    mediaSourceId: String?,
): BelvaLinSeekPreviewSource? {
    val itemId = item.id
    // Fresh identity per (session, item, source) so stale loads are ignored.
    val scope = remember(session, itemId, mediaSourceId) { Any() }
    // When scope changes, the state keeps the previous pair until the new load finishes.
    val source by produceState<Pair<Any, BelvaLinSeekPreviewSource>?>(
        initialValue = null,
        scope,
    ) {
        value = BelvaLinSeekPreviewClient.load(session, item.id, mediaSourceId)?.let { scope to it }
    }
    // The identity check hides a stale pair from an earlier key during that gap. It also yields
    // null when the load found no previews.
    return source?.takeIf { it.first === scope }?.second
}

@Composable
internal fun BelvaLinSeekPreview(
    source: BelvaLinSeekPreviewSource,
    positionMs: Long,
    formatTime: (Long) -> String,
) {
    // With no frame at this position, nothing is drawn.
    val frame = remember(source, positionMs) { source.frameAt(positionMs) } ?: return
    val images = remember(source) { SeekPreviewImages() }
    // The cache is tied to the source, so a new source or leaving composition drops its decoded
    // sheets.
    DisposableEffect(images) {
        onDispose { images.clear() }
    }
    val image by produceState<Pair<BelvaLinSeekFrame, Bitmap?>?>(
        initialValue = null,
        images,
        frame,
    ) {
        // Cancellation is rethrown so a superseded frame stops rather than being recorded as a
        // failure. Any other error becomes a null bitmap, shown as "Preview unavailable".
        val bitmap = try {
            delay(SEEK_PREVIEW_DEBOUNCE_MS)
            images.load(frame)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
        value = frame to bitmap
    }
    // A bitmap is used only if it was loaded for the current frame, not one from an earlier
    // position.
    val bitmap = image?.takeIf { it.first == frame }?.second
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier
                .width(SeekPreviewWidth)
                .belvaLinGlassSurface()
                .padding(5.dp)
                .testTag("seek-preview"),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(SeekPreviewHeight),
                contentAlignment = Alignment.Center,
            ) {
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "Seek preview at ${formatTime(frame.positionMs)}",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    // A finished pair for this frame with a null bitmap means the load failed. No
                    // pair for this frame means it is still loading.
                    Text(
                        if (image?.first == frame) "Preview unavailable" else "Loading\u2026",
                        color = secondaryText,
                        fontSize = 10.sp,
                    )
                }
            }
            Text(
                "${if (frame.chapter) "Chapter" else "Preview"} \u00b7 ${formatTime(frame.positionMs)}",
                color = primaryText,
                fontSize = 10.sp,
            )
        }
    }
    Spacer(Modifier.height(6.dp))
}

/**
 * The decoded sheets of one preview source, keyed by URL: trickplay tiles of one sheet share a
 * single download, and each frame is cut out of its sheet by column and row.
 */
private class SeekPreviewImages {
    private val sheets = HashMap<String, Bitmap>()

    suspend fun load(frame: BelvaLinSeekFrame): Bitmap? {
        // On a miss, download and decoding run on the IO dispatcher. decodeByteArray returns null
        // for bytes it cannot decode, and a null sheet is never cached, so a later call tries
        // again.
        val sheet = sheets[frame.url] ?: withContext(Dispatchers.IO) {
            val bytes = BelvaLinSeekPreviewClient.image(frame.url)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }?.also { sheets[frame.url] = it } ?: return null
        // A single image (one column, one row) is the whole frame, as chapter images are.
        if (frame.columns <= 1 && frame.rows <= 1) return sheet
        // Integer division drops leftover pixels. For a 1000×500 sheet with 10 columns and 5 rows,
        // tiles are 100×100, and column 3, row 2 crops from (300, 200).
        val tileWidth = sheet.width / frame.columns
        val tileHeight = sheet.height / frame.rows
        // A sheet smaller than its grid would give a zero-sized tile, which createBitmap rejects.
        if (tileWidth <= 0 || tileHeight <= 0) return null
        return Bitmap.createBitmap(sheet, frame.column * tileWidth, frame.row * tileHeight, tileWidth, tileHeight)
    }

    /**
     * Only drops the map's references; the bitmaps themselves are not recycled here.
     */
    fun clear() {
        sheets.clear()
    }
}
