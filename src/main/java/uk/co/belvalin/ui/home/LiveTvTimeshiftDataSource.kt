/*
 * Supplies ExoPlayer with timeshift bytes by opening a reader on whichever session the provider
 * returns at open time. The reader starts at the offset given in the URI's "target" parameter. The
 * reported length is unset, so each read passes through whatever the reader returns.
 */
package uk.co.belvalin.ui.home

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

internal class LiveTvTimeshiftDataSource(
    private val sessionProvider: () -> LiveTvTimeshiftSession?
) : BaseDataSource(false) {
    private var reader: LiveTvTimeshiftSession.PlaybackReader? = null
    private var openedUri: Uri? = null
    private var opened = false

    @Throws(IOException::class)
    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        // Opening again without a close releases the previous reader first.
        if (opened) close()
        val session = sessionProvider() ?: throw IOException("Live TV timeshift session is unavailable")
        // A missing or non-numeric target means 0.
        val targetMs = dataSpec.uri.getQueryParameter("target")?.toLongOrNull() ?: 0L
        reader = session.openPlaybackReader(targetMs)
        openedUri = dataSpec.uri
        opened = true
        transferStarted(dataSpec)
        return C.LENGTH_UNSET.toLong()
    }

    @Throws(IOException::class)
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        // After close the reader is null, so reads report end of input.
        val source = reader ?: return C.RESULT_END_OF_INPUT
        val read = source.read(buffer, offset, length)
        if (read > 0) bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = openedUri

    override fun close() {
        reader?.close()
        reader = null
        openedUri = null
        // transferEnded runs only after a successful open, pairing it with transferStarted.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    class Factory(
        private val sessionProvider: () -> LiveTvTimeshiftSession?
    ) : DataSource.Factory {
        override fun createDataSource(): DataSource = LiveTvTimeshiftDataSource(sessionProvider)
    }
}
