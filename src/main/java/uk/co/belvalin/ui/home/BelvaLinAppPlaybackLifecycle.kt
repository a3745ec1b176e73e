/*
 * Tracks whether the app is in the foreground and runs registered stop actions when it goes to the
 * background. Activity start and stop hooks flip one shared state flow and record diagnostics. On
 * stop, every registered action runs, and a failure is logged rather than skipping the rest.
 * Suspending callers can wait until the flow turns true again.
 */
package uk.co.belvalin.ui.home

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import uk.co.belvalin.diagnostics.BelvaLinPerformanceDiagnostics

internal object BelvaLinAppPlaybackLifecycle {
    private val lock = Any()
    private val backgroundActions = linkedMapOf<Any, () -> Unit>()
    private val _isForeground = MutableStateFlow(false)
    val isForeground: StateFlow<Boolean> = _isForeground.asStateFlow()

    fun onActivityStarted() {
        _isForeground.value = true
        BelvaLinPerformanceDiagnostics.recordForegroundTransition()
        Log.d("BelvaLinPlayback", "app_foreground")
    }

    fun onActivityStopped() {
        BelvaLinPerformanceDiagnostics.recordBackgroundTransition()
        _isForeground.value = false
        // Copying under the lock lets actions run without holding it, so an action may register or
        // unregister tokens without deadlock or concurrent modification.
        val actions = synchronized(lock) { backgroundActions.values.toList() }
        Log.d("BelvaLinPlayback", "app_background stop_actions=${actions.size}")
        actions.forEach { action ->
            runCatching { action() }
                .onFailure { error ->
                    Log.w("BelvaLinPlayback", "Background playback stop failed", error)
                }
        }
    }

    internal fun registerBackgroundAction(
        token: Any,
        action: () -> Unit,
    ) {
        // Reusing a token replaces its earlier action; the linked map keeps first-registration
        // order for the stop loop.
        synchronized(lock) { backgroundActions[token] = action }
    }

    internal fun unregisterBackgroundAction(token: Any) {
        synchronized(lock) { backgroundActions.remove(token) }
    }

    internal suspend fun awaitForeground() {
        // Returns at once when already foregrounded, otherwise suspends until the flow emits true.
        if (!_isForeground.value) isForeground.first { it }
    }
}
