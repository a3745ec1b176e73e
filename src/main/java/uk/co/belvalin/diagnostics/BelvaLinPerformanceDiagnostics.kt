/*
 * Keeps process-wide timing, lifecycle and memory figures in one singleton, logs several of them
 * to logcat, and copies them into an immutable Snapshot on request. Timed phases work as
 * begin/finish pairs: begin stores an elapsed-realtime start, and finish turns it into a duration
 * only if a start exists. markProcessStarted resets every field, so anything recorded before it is
 * discarded.
 */
package uk.co.belvalin.diagnostics

import android.os.Debug
import android.os.SystemClock
import android.util.Log

/**
 * Lightweight local performance diagnostics, written to logcat and exposed through [snapshot].
 */
object BelvaLinPerformanceDiagnostics {
    private const val LOG_TAG = "BelvaLinPerf"

    /**
     * Set when the object is first loaded and again by markProcessStarted. elapsedRealtime counts
     * deep sleep and ignores wall-clock changes.
     */
    @Volatile private var processStartElapsedMs = SystemClock.elapsedRealtime()

    /**
     * Null means no measurement yet. Start times are never cleared after finish, so a second
     * finish call overwrites the duration, measured from the same start.
     */
    @Volatile private var startupGateStartedMs: Long? = null
    @Volatile private var startupGateDurationMs: Long? = null
    @Volatile private var homeRestoreStartedMs: Long? = null
    @Volatile private var homeRestoreDurationMs: Long? = null
    @Volatile private var catalogueWarmupDurationMs: Long? = null
    @Volatile private var catalogueWarmupRefreshedProvider: Boolean? = null
    /**
     * These counters only grow until markProcessStarted sets them back to zero.
     */
    @Volatile private var foregroundTransitions: Int = 0
    @Volatile private var backgroundTransitions: Int = 0
    @Volatile private var memoryTrimEvents: Int = 0
    @Volatile private var lastMemoryTrimLevel: Int? = null

    /** Restarts the uptime clock and clears every recorded measurement. */
    fun markProcessStarted() {
        processStartElapsedMs = SystemClock.elapsedRealtime()
        startupGateStartedMs = null
        startupGateDurationMs = null
        homeRestoreStartedMs = null
        homeRestoreDurationMs = null
        catalogueWarmupDurationMs = null
        catalogueWarmupRefreshedProvider = null
        foregroundTransitions = 0
        backgroundTransitions = 0
        memoryTrimEvents = 0
        lastMemoryTrimLevel = null
    }

    fun beginStartupGate() {
        startupGateStartedMs = SystemClock.elapsedRealtime()
    }

    fun finishStartupGate() {
        // If begin was not called since the last reset, this does nothing and the duration stays
        // null. A negative difference is clamped to 0.
        startupGateStartedMs?.let { started ->
            startupGateDurationMs = (SystemClock.elapsedRealtime() - started).coerceAtLeast(0L)
            Log.i(LOG_TAG, "startup_gate_ms=${startupGateDurationMs}")
        }
    }

    fun beginHomeRestore() {
        homeRestoreStartedMs = SystemClock.elapsedRealtime()
    }

    fun finishHomeRestore() {
        homeRestoreStartedMs?.let { started ->
            homeRestoreDurationMs = (SystemClock.elapsedRealtime() - started).coerceAtLeast(0L)
            Log.i(LOG_TAG, "home_restore_ms=${homeRestoreDurationMs}")
        }
    }

    fun recordCatalogueWarmup(durationMs: Long, refreshedProvider: Boolean) {
        // The caller measures this duration, so negative input is clamped, for example -5 becomes
        // 0.
        catalogueWarmupDurationMs = durationMs.coerceAtLeast(0L)
        catalogueWarmupRefreshedProvider = refreshedProvider
        Log.i(LOG_TAG, "catalogue_warmup_ms=$catalogueWarmupDurationMs refreshed=$refreshedProvider")
    }

    fun recordForegroundTransition() {
        foregroundTransitions += 1
    }

    fun recordBackgroundTransition() {
        backgroundTransitions += 1
    }

    fun recordMemoryTrim(level: Int) {
        memoryTrimEvents += 1
        // Only the most recent level is kept, and it is stored as given without checks.
        lastMemoryTrimLevel = level
        Log.i(LOG_TAG, "memory_trim level=$level count=$memoryTrimEvents")
    }

    fun snapshot(): Snapshot {
        val runtime = Runtime.getRuntime()
        // Measures used space within the currently allocated Java heap, not the maximum heap. For
        // example, totalMemory 64 MB and freeMemory 20 MB give 44 MB.
        val heapUsed = (runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0L)
        return Snapshot(
            processUptimeMs = (SystemClock.elapsedRealtime() - processStartElapsedMs).coerceAtLeast(0L),
            startupGateMs = startupGateDurationMs,
            homeRestoreMs = homeRestoreDurationMs,
            catalogueWarmupMs = catalogueWarmupDurationMs,
            catalogueWarmupRefreshedProvider = catalogueWarmupRefreshedProvider,
            heapUsedBytes = heapUsed,
            heapMaxBytes = runtime.maxMemory().coerceAtLeast(0L),
            nativeHeapBytes = Debug.getNativeHeapAllocatedSize().coerceAtLeast(0L),
            foregroundTransitions = foregroundTransitions,
            backgroundTransitions = backgroundTransitions,
            memoryTrimEvents = memoryTrimEvents,
            lastMemoryTrimLevel = lastMemoryTrimLevel
        )
    }

    /**
     * Holds only primitive values read when snapshot was called, so later recordings do not change
     * a snapshot that already exists.
     */
    data class Snapshot(
        val processUptimeMs: Long,
        val startupGateMs: Long?,
        val homeRestoreMs: Long?,
        val catalogueWarmupMs: Long?,
        val catalogueWarmupRefreshedProvider: Boolean?,
        val heapUsedBytes: Long,
        val heapMaxBytes: Long,
        val nativeHeapBytes: Long,
        val foregroundTransitions: Int,
        val backgroundTransitions: Int,
        val memoryTrimEvents: Int,
        val lastMemoryTrimLevel: Int?
    )
}
