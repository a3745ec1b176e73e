/*
 * A live stream is read once from an HTTP source on a background thread and appended into a disk
 * ring of chunk files, each about one second long, while playback reads those files back through a
 * reader that follows the chunks forward by id. start resets the ring and launches the ingest
 * loop. createPlaybackTarget turns a delay behind the live edge into a URI carrying a chunk start
 * time, and openPlaybackReader opens a RingReader at such a time. The ring's lock guards its chunk
 * deque, byte count and active output, and its notifyAll calls wake readers waiting for new bytes
 * or chunks. stop closes the upstream and the ring, shuts down the worker and deletes the files.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Loopback timeshift implementation for the native Live TV player.
 *
 * A single upstream read pass is written into an app-private disk ring of chunk files, and playback
 * reads the file-backed buffer through a belvalin-timeshift://<session>/live.ts URI. That makes
 * forward/back seeks operate on bytes BelvaLin has already captured rather than seeking the live
 * source.
 */
internal class LiveTvTimeshiftSession(
    context: Context,
    private val upstreamUrl: String,
    streamId: String,
) {
    private val appContext = context.applicationContext
    private val sessionKey = safeFileName(streamId)
    /**
     * Each sanitized stream id gets its own directory under the app cache, which reset and
     * deleteFiles remove recursively.
     */
    private val sessionDirectory = File(appContext.cacheDir, "live_timeshift/$sessionKey")
    private val buffer = DiskRingBuffer(
        directory = sessionDirectory,
        maxDurationMs = MAX_TIMESHIFT_DURATION_MS,
        maxBytes = MAX_TIMESHIFT_BYTES,
        chunkDurationMs = CHUNK_DURATION_MS,
    )
    /**
     * start and stop both test this flag, and the ingest loop polls it to know when to quit.
     */
    private val running = AtomicBoolean(false)
    /**
     * The single daemon thread runs ingestLoop and does not keep the process alive; stop
     * interrupts it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "BelvaLin-LiveTimeshift-Ingest").apply {
            isDaemon = true
        }
    }
    private val upstreamFactory = DefaultHttpDataSource.Factory()
        .setUserAgent("BelvaLin AndroidTV")
        .setAllowCrossProtocolRedirects(true)
        .setConnectTimeoutMs(15_000)
        .setReadTimeoutMs(18_000)
    /**
     * Volatile so that stop, on another thread, sees the source the ingest thread has open and can
     * close it to break a blocking read.
     */
    @Volatile private var upstreamDataSource: DataSource? = null
    /**
     * Written by the ingest thread and read lazily by readers through the provider given to
     * openReader, so an initial-buffer timeout can report the upstream's error.
     */
    @Volatile private var lastIngestError: String? = null

    /**
     * Returns true at once if already running. Otherwise it clears the ring and sets running
     * before submitting ingestLoop, so the loop's first check passes; any failure calls stop and
     * returns false.
     */
    fun start(): Boolean {
        if (running.get()) return true
        return runCatching {
            buffer.reset()
            lastIngestError = null
            running.set(true)
            worker.execute { ingestLoop() }
            true
        }.onFailure { error ->
            Log.e(LOG_TAG, "Unable to start Live TV timeshift session", error)
            stop()
        }.getOrDefault(false)
    }

    fun createPlaybackTarget(delayBehindLiveMs: Long): PlaybackTarget? {
        if (!running.get()) return null
        // For example, a 900000 ms request is clamped to 600000, the ten-minute ring limit.
        val safeDelay = delayBehindLiveMs.coerceIn(0L, MAX_TIMESHIFT_DURATION_MS)
        val target = buffer.resolveTargetForDelay(safeDelay)
        val uri = Uri.Builder()
            .scheme(TIMESHIFT_URI_SCHEME)
            .authority(sessionKey)
            .path("live.ts")
            .appendQueryParameter("target", target.startWallClockMs.toString())
            .build()
            .toString()
        return PlaybackTarget(
            uri = uri,
            originWallClockMs = target.startWallClockMs,
        )
    }

    fun availableDurationMs(): Long = buffer.availableDurationMs()

    fun liveEdgeWallClockMs(): Long = buffer.liveEdgeWallClockMs()

    /**
     * Each call opens an independent reader over the same ring.
     */
    internal fun openPlaybackReader(requestedWallClockMs: Long): PlaybackReader =
        PlaybackReader(buffer.openReader(requestedWallClockMs) { lastIngestError })

    /**
     * If running was already false, only the ring is closed and its files are deleted. Otherwise
     * the upstream is closed first to break a pending read, then the ring is closed so appends
     * stop and waiting readers wake. The worker is then interrupted and given up to 500 ms, and
     * only after that are the files deleted.
     */
    fun stop() {
        if (!running.getAndSet(false)) {
            buffer.close()
            buffer.deleteFiles()
            return
        }
        runCatching { upstreamDataSource?.close() }
        upstreamDataSource = null
        buffer.close()
        worker.shutdownNow()
        runCatching { worker.awaitTermination(500, TimeUnit.MILLISECONDS) }
        buffer.deleteFiles()
    }

    /**
     * Copies upstream reads into the ring until end of input, an error or stop, then pauses 750 ms
     * and reconnects while running. Reconnects append to the same ring, so the recording continues
     * with a gap instead of starting over.
     */
    private fun ingestLoop() {
        // This local shadows the ring field, which is reached as this.buffer below.
        val buffer = ByteArray(INGEST_BUFFER_SIZE)
        while (running.get()) {
            val dataSource = upstreamFactory.createDataSource()
            try {
                // Published before open so that stop can close a connection still being set up.
                upstreamDataSource = dataSource
                lastIngestError = null
                dataSource.open(DataSpec(Uri.parse(upstreamUrl)))
                while (running.get()) {
                    val bytesRead = dataSource.read(buffer, 0, buffer.size)
                    // A clean end of input leaves the inner loop and takes the same retry pause as
                    // an error.
                    if (bytesRead == C.RESULT_END_OF_INPUT) break
                    if (bytesRead > 0) this.buffer.append(buffer, 0, bytesRead)
                }
            } catch (error: Throwable) {
                // Errors raised after stop, such as from a source closed under a read, are neither
                // stored nor logged.
                if (running.get()) {
                    // The message is clipped to 240 characters; without one, the exception's
                    // simple class name is stored.
                    lastIngestError = error.message?.take(240) ?: error::class.java.simpleName
                    Log.w(LOG_TAG, "Live TV timeshift ingest interrupted: $lastIngestError", error)
                }
            } finally {
                runCatching { dataSource.close() }
                // The shared reference is cleared only if it still points at this source.
                if (upstreamDataSource === dataSource) upstreamDataSource = null
            }
            if (!running.get()) break
            // Reconnect to the upstream after a short pause.
            try {
                Thread.sleep(INGEST_RETRY_DELAY_MS)
            } catch (_: InterruptedException) {
                // Restores the interrupt flag, which shutdownNow sets, and ends the loop.
                Thread.currentThread().interrupt()
                break
            }
        }
    }

    /**
     * Gives the package access to only the read and close methods of a RingReader.
     */
    internal class PlaybackReader(private val reader: DiskRingBuffer.RingReader) {
        fun read(target: ByteArray, offset: Int, length: Int): Int =
            reader.read(target, offset, length)

        fun close() {
            reader.close()
        }
    }

    /**
     * originWallClockMs matches the target query parameter inside uri.
     */
    internal data class PlaybackTarget(
        val uri: String,
        val originWallClockMs: Long,
    )

    /**
     * A single writer appends and any number of readers open the chunk files. The deque stays
     * ordered oldest first, with increasing ids and start times.
     */
    class DiskRingBuffer(
        private val directory: File,
        private val maxDurationMs: Long,
        private val maxBytes: Long,
        private val chunkDurationMs: Long,
    ) {
        /**
         * endWallClockMs moves forward on every append. closed is set once the writer rolls over
         * or the buffer closes, and readers only start from closed chunks.
         */
        data class Chunk(
            val id: Long,
            val file: File,
            val startWallClockMs: Long,
            var endWallClockMs: Long,
            var closed: Boolean,
        )

        data class ResolvedTarget(
            val startWallClockMs: Long,
        )

        /**
         * Guards chunks, nextChunkId, totalBytes, activeChunk and activeOutput, and is the monitor
         * that readers wait on. closed is volatile so readers can test it outside the lock.
         */
        private val lock = Object()
        private val chunks = ArrayDeque<Chunk>()
        private var nextChunkId = 1L
        private var totalBytes = 0L
        private var activeChunk: Chunk? = null
        private var activeOutput: FileOutputStream? = null
        @Volatile private var closed = false

        /**
         * Besides wiping every chunk and the directory, this restarts ids at 1 and reopens a
         * closed buffer.
         */
        fun reset() {
            synchronized(lock) {
                closeActiveLocked()
                chunks.forEach { chunk -> runCatching { chunk.file.delete() } }
                chunks.clear()
                runCatching { directory.deleteRecursively() }
                directory.mkdirs()
                nextChunkId = 1L
                totalBytes = 0L
                activeChunk = null
                activeOutput = null
                closed = false
                lock.notifyAll()
            }
        }

        /**
         * With a 1000 ms chunk length, a chunk started at 10000 takes writes until 10999, and a
         * write at 11000 closes it and starts a new chunk. Each write is followed by pruning and a
         * wake-up of readers.
         */
        fun append(bytes: ByteArray, offset: Int, length: Int) {
            if (length <= 0) return
            synchronized(lock) {
                if (closed) return
                val nowMs = System.currentTimeMillis()
                // Roll over to a new chunk file once the current one spans chunkDurationMs.
                val chunk = activeChunk?.takeIf { nowMs - it.startWallClockMs < chunkDurationMs }
                    ?: run {
                        closeActiveLocked()
                        createChunkLocked(nowMs)
                    }
                activeOutput?.write(bytes, offset, length)
                // Counts bytes in every chunk still in the deque, the active one included.
                totalBytes += length
                chunk.endWallClockMs = nowMs
                // Wakes readers parked at the end of the active chunk as well as those waiting for
                // a first usable chunk.
                pruneLocked(nowMs)
                lock.notifyAll()
            }
        }

        /**
         * With a live edge of 100000, an oldest start of 40000 and a delay of 30000, requested is
         * 70000, and the latest closed non-empty chunk starting at or before it is chosen, for
         * example one starting at 69500. A delay of 90000 is clamped up to 40000. If no chunk
         * qualifies, requested itself is returned.
         */
        fun resolveTargetForDelay(delayBehindLiveMs: Long): ResolvedTarget = synchronized(lock) {
            // Before any data arrives, the current clock stands in for the live edge.
            val liveEdge = liveEdgeLocked().takeIf { it > 0L } ?: System.currentTimeMillis()
            val oldest = chunks.firstOrNull()?.startWallClockMs ?: liveEdge
            val requested = (liveEdge - delayBehindLiveMs).coerceAtLeast(oldest)
            val target = chunks
                .asSequence()
                .filter { chunk ->
                    chunk.closed &&
                        chunk.file.exists() &&
                        chunk.file.length() > 0L &&
                        chunk.startWallClockMs <= requested
                }
                .lastOrNull()
            ResolvedTarget(startWallClockMs = target?.startWallClockMs ?: requested)
        }

        /**
         * The span runs from the oldest chunk's start to the last write, and is 0 while the deque
         * is empty.
         */
        fun availableDurationMs(): Long = synchronized(lock) {
            val oldest = chunks.firstOrNull()?.startWallClockMs ?: return 0L
            (liveEdgeLocked() - oldest).coerceAtLeast(0L)
        }

        fun liveEdgeWallClockMs(): Long = synchronized(lock) {
            liveEdgeLocked()
        }

        fun openReader(
            requestedWallClockMs: Long,
            ingestErrorProvider: () -> String?,
        ): RingReader =
            RingReader(
                owner = this,
                requestedWallClockMs = requestedWallClockMs,
                ingestErrorProvider = ingestErrorProvider,
            )

        /**
         * A second call does nothing. Closing the active chunk marks it closed, and the closed
         * flag stops appends and ends reader loops; chunks and files stay until deleteFiles.
         */
        fun close() {
            synchronized(lock) {
                if (closed) return
                closed = true
                closeActiveLocked()
                lock.notifyAll()
            }
        }

        /**
         * Unlike reset, this leaves nextChunkId and the closed flag as they are.
         */
        fun deleteFiles() {
            synchronized(lock) {
                chunks.forEach { chunk -> runCatching { chunk.file.delete() } }
                chunks.clear()
                totalBytes = 0L
                runCatching { directory.deleteRecursively() }
            }
        }

        private fun createChunkLocked(now: Long): Chunk {
            directory.mkdirs()
            val id = nextChunkId++
            val file = File(directory, "chunk-${id.toString().padStart(6, '0')}.ts")
            val chunk = Chunk(
                id = id,
                file = file,
                startWallClockMs = now,
                endWallClockMs = now,
                closed = false,
            )
            chunks.addLast(chunk)
            activeChunk = chunk
            activeOutput = FileOutputStream(file)
            return chunk
        }

        private fun closeActiveLocked() {
            runCatching { activeOutput?.flush() }
            runCatching { activeOutput?.close() }
            activeChunk?.closed = true
            activeChunk = null
            activeOutput = null
        }

        // Drops the oldest closed chunks past the duration or size limit, always keeping at least two.
        private fun pruneLocked(liveEdge: Long) {
            // With a live edge of 700000 and a 600000 ms limit, chunks whose last write is before
            // 100000 are dropped. Pruning stops at the first chunk that is still open, and the
            // size check uses the running total, reduced by each deleted file's length.
            val minimumStart = liveEdge - maxDurationMs
            while (chunks.size > 2) {
                val oldest = chunks.firstOrNull() ?: return
                val oldestTooOld = oldest.endWallClockMs < minimumStart
                val oldestTooLarge = totalBytes > maxBytes
                if (!oldest.closed || (!oldestTooOld && !oldestTooLarge)) return
                chunks.removeFirst()
                val length = oldest.file.length()
                runCatching { oldest.file.delete() }
                totalBytes = (totalBytes - length).coerceAtLeast(0L)
            }
        }

        /**
         * First waits up to 38 s for a closed chunk larger than 6016 bytes, then chooses among
         * closed non-empty chunks. A request of 0 or less takes the newest; otherwise it takes the
         * latest chunk starting at or before the request, or the oldest if all start later. With
         * starts 1000, 2000 and 3000, a request of 2500 gives 2000 and a request of 500 gives
         * 1000.
         */
        private fun resolveInitialChunkLocked(requestedWallClockMs: Long): Chunk? {
            waitForUsableChunkLocked(INITIAL_BUFFER_WAIT_MS) ?: return null
            val usable = chunks
                .filter { chunk -> chunk.closed && chunk.file.exists() && chunk.file.length() > 0L }
            if (usable.isEmpty()) return null
            return if (requestedWallClockMs <= 0L) {
                usable.last()
            } else {
                usable.lastOrNull { chunk -> chunk.startWallClockMs <= requestedWallClockMs }
                    ?: usable.first()
            }
        }

        /**
         * lock.wait releases the lock so append can run. It wakes on notifyAll or after at most
         * 100 ms, then rechecks the chunks and the deadline, and returns null once the buffer is
         * closed.
         */
        private fun waitForUsableChunkLocked(timeoutMs: Long): Chunk? {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (!closed) {
                val usable = chunks.lastOrNull { chunk ->
                    chunk.closed && chunk.file.exists() && chunk.file.length() > MIN_START_BYTES
                }
                if (usable != null) return usable
                val waitFor = deadline - System.currentTimeMillis()
                if (waitFor <= 0L) return null
                try {
                    lock.wait(waitFor.coerceAtMost(READER_WAIT_MS))
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                }
            }
            return null
        }

        private fun liveEdgeLocked(): Long =
            activeChunk?.endWallClockMs ?: chunks.lastOrNull()?.endWallClockMs ?: 0L

        /**
         * Because ids only increase, this still finds a successor after the reader's own chunk has
         * been pruned. The deque is copied before the search.
         */
        private fun nextChunkLocked(currentId: Long): Chunk? =
            chunks.toList().firstOrNull { chunk ->
                chunk.id > currentId && chunk.file.exists() && chunk.file.length() > 0L
            }

        /**
         * A chunk missing from the deque counts as closed, so the reader moves on instead of
         * waiting on it.
         */
        private fun isChunkClosedLocked(chunkId: Long): Boolean =
            chunks.firstOrNull { it.id == chunkId }?.closed ?: true

        /**
         * Holds one open chunk file at a time and advances through later chunks by id.
         */
        class RingReader(
            private val owner: DiskRingBuffer,
            private val requestedWallClockMs: Long,
            private val ingestErrorProvider: () -> String?,
        ) {
            private var currentInput: FileInputStream? = null
            private var currentChunkId: Long = -1L
            private var readerClosed = false

            /**
             * Returns a positive count, 0 for a zero length, or end of input once closed or
             * interrupted. While caught up with the writer, it blocks in waits of up to 100 ms.
             */
            fun read(target: ByteArray, offset: Int, length: Int): Int {
                if (length == 0) return 0
                while (!readerClosed && !owner.closed) {
                    if (currentInput == null) {
                        val initial = synchronized(owner.lock) {
                            owner.resolveInitialChunkLocked(requestedWallClockMs)
                        }
                        if (initial == null) {
                            val details = ingestErrorProvider()?.takeIf { it.isNotBlank() }
                                ?.let { ": $it" }
                                .orEmpty()
                            // The message reports the 38000 ms wait as 38 seconds, plus the last
                            // ingest error if there is one.
                            throw IOException(
                                "Live TV timeshift did not receive playable MPEG-TS data within " +
                                    "${INITIAL_BUFFER_WAIT_MS / 1000} seconds$details",
                            )
                        }
                        if (!openChunk(initial)) {
                            throw IOException("Unable to open Live TV timeshift buffer")
                        }
                    }

                    val input = currentInput ?: continue
                    val bytesRead = try {
                        input.read(target, offset, length)
                    } catch (error: Throwable) {
                        throw IOException("Unable to read Live TV timeshift buffer", error)
                    }
                    // A result of 0 or -1 means the bytes written so far to this file are used up.
                    if (bytesRead > 0) return bytesRead

                    // At the end of the current file: wait for more data while it is still being written.
                    val activeChunkClosed = synchronized(owner.lock) {
                        owner.isChunkClosedLocked(currentChunkId)
                    }
                    // The chunk may still grow, so after the wait the same stream is read again
                    // and picks up newly appended bytes.
                    if (!activeChunkClosed) {
                        synchronized(owner.lock) {
                            if (!owner.closed && !readerClosed) {
                                try {
                                    owner.lock.wait(READER_WAIT_MS)
                                } catch (_: InterruptedException) {
                                    Thread.currentThread().interrupt()
                                    closeInput()
                                    return C.RESULT_END_OF_INPUT
                                }
                            }
                        }
                        continue
                    }

                    // The current chunk is finished, so the reader moves to the next one. If none
                    // exists yet, it waits and loops.
                    val next = synchronized(owner.lock) { owner.nextChunkLocked(currentChunkId) }
                    if (next != null) {
                        closeInput()
                        // A failed open leaves no input, so the next pass resolves the starting
                        // chunk again from requestedWallClockMs.
                        if (openChunk(next)) continue
                    }
                    synchronized(owner.lock) {
                        if (!owner.closed && !readerClosed) {
                            try {
                                owner.lock.wait(READER_WAIT_MS)
                            } catch (_: InterruptedException) {
                                Thread.currentThread().interrupt()
                                closeInput()
                                return C.RESULT_END_OF_INPUT
                            }
                        }
                    }
                }
                closeInput()
                return C.RESULT_END_OF_INPUT
            }

            /**
             * After closing the file, the notifyAll wakes a read parked in a wait so that its loop
             * sees readerClosed and ends.
             */
            fun close() {
                readerClosed = true
                closeInput()
                synchronized(owner.lock) {
                    owner.lock.notifyAll()
                }
            }

            /**
             * currentChunkId is set before the open is attempted, and a failure returns false.
             */
            private fun openChunk(chunk: Chunk): Boolean = runCatching {
                currentChunkId = chunk.id
                currentInput = FileInputStream(chunk.file)
                true
            }.getOrDefault(false)

            private fun closeInput() {
                runCatching { currentInput?.close() }
                currentInput = null
            }
        }
    }

    private companion object {
        const val LOG_TAG = "BelvaLinTimeshift"
        /**
         * 10 minutes is 600000 ms.
         */
        const val MAX_TIMESHIFT_DURATION_MS = 10 * 60 * 1000L
        /**
         * 512 MiB is 536870912 bytes.
         */
        const val MAX_TIMESHIFT_BYTES = 512L * 1024L * 1024L
        const val CHUNK_DURATION_MS = 1_000L
        const val INGEST_BUFFER_SIZE = 64 * 1024
        const val INITIAL_BUFFER_WAIT_MS = 38_000L
        const val INGEST_RETRY_DELAY_MS = 750L
        const val READER_WAIT_MS = 100L
        const val MIN_START_BYTES = 188L * 32L
        const val TIMESHIFT_URI_SCHEME = "belvalin-timeshift"

        /**
         * Each character outside letters, digits, dot, underscore and hyphen becomes an
         * underscore, so a/b becomes a_b, and the result is capped at 80 characters. It names both
         * the cache directory and the URI authority.
         */
        fun safeFileName(value: String): String =
            Regex("[^A-Za-z0-9._-]").replace(value, "_")
                .take(80)
                .ifBlank { "live" }
    }
}
