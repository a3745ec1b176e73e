/*
 * Turns presses of TV remote select keys (Enter, NumPadEnter and the D-pad centre) into click and
 * long-click callbacks. Key events that arrive less than 260 ms apart count as one burst, so a
 * held key counts as one press whether it sends repeats or quick down/up pulses. The returned
 * handler shares remembered state with coroutines launched in the composition scope: a reset
 * watchdog rescheduled on every event, a long-press timer started by a burst's first KeyDown, and
 * a deferred click for Enter keys when a long-click callback exists. All pending jobs are
 * cancelled on dispose.
 */
package uk.co.belvalin.ui.home

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The handler consumes every select-key event of any type by returning true, and returns false for
 * all other keys.
 */
@Composable
fun rememberTvSelectKeyHandler(
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
    longPressMillis: Long = 650L,
): (KeyEvent) -> Boolean {
    // The handler is rebuilt only when longPressMillis changes, so the callbacks are read through
    // updated state to keep it calling the newest lambdas.
    val latestOnClick by rememberUpdatedState(onClick)
    val latestOnLongClick by rememberUpdatedState(onLongClick)
    val scope = rememberCoroutineScope()
    // State sits in remembered MutableState, so every call of the handler and every launched
    // coroutine reads and writes the same values.
    var burstActive by remember { mutableStateOf(false) }
    var burstStartedAt by remember { mutableStateOf(0L) }
    var lastEventAt by remember { mutableStateOf(0L) }
    var physicalKeyDown by remember { mutableStateOf(false) }
    var longPressTriggered by remember { mutableStateOf(false) }
    var normalClickJob by remember { mutableStateOf<Job?>(null) }
    var longPressJob by remember { mutableStateOf<Job?>(null) }
    var resetJob by remember { mutableStateOf<Job?>(null) }

    DisposableEffect(Unit) {
        onDispose {
            normalClickJob?.cancel()
            longPressJob?.cancel()
            resetJob?.cancel()
        }
    }

    // A new longPressMillis yields a new lambda whose timer uses the new delay, while the state is
    // kept.
    return remember(longPressMillis) {
        // Events closer together than this belong to one burst.
        val burstResetMillis = 260L
        // How long an Enter KeyUp waits for another KeyDown pulse before it counts as a click.
        val repeatDetectionMillis = 180L

        { event: KeyEvent ->
            if (!event.key.isTvSelectKey()) {
                false
            } else if (event.type == KeyEventType.KeyUp && !physicalKeyDown) {
                // A KeyUp with no tracked KeyDown, for example after a reset, is consumed and
                // fires nothing.
                true
            } else {
                // A fresh, non-repeated centre press starts a new interaction
                if (event.type == KeyEventType.KeyDown &&
                    event.key == Key.DirectionCenter &&
                    event.nativeKeyEvent.repeatCount == 0
                ) {
                    // Drops pending jobs and state from the previous gesture so its timers cannot
                    // fire into this one.
                    normalClickJob?.cancel()
                    normalClickJob = null
                    longPressJob?.cancel()
                    longPressJob = null
                    resetJob?.cancel()
                    resetJob = null
                    burstActive = false
                    burstStartedAt = 0L
                    lastEventAt = 0L
                    physicalKeyDown = false
                    longPressTriggered = false
                }

                val now = SystemClock.uptimeMillis()

                // The watchdog is restarted on every event, so it acts only 260 ms after the
                // latest one, and a key still held blocks the reset.
                resetJob?.cancel()
                resetJob = scope.launch {
                    delay(burstResetMillis)

                    val currentTime = SystemClock.uptimeMillis()
                    val isInactive =
                        !physicalKeyDown &&
                            currentTime - lastEventAt >= burstResetMillis

                    if (isInactive) {
                        burstActive = false
                        burstStartedAt = 0L
                        physicalKeyDown = false
                        longPressTriggered = false
                    }
                }

                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // A KeyDown within 180 ms of a KeyUp means the key is still held and
                        // pulsing, so the deferred click is dropped.
                        normalClickJob?.cancel()
                        normalClickJob = null

                        if (!burstActive) {
                            burstActive = true
                            burstStartedAt = now
                            longPressTriggered = false

                            // Example: Enter is held and pulses every 100 ms. Each up schedules a
                            // click at +180 ms, and the next down cancels it. At 650 ms the last
                            // event is under 260 ms old, so the long click fires.
                            if (latestOnLongClick != null) {
                                longPressJob?.cancel()
                                longPressJob = scope.launch {
                                    delay(longPressMillis)

                                    val currentTime = SystemClock.uptimeMillis()
                                    val isStillActive =
                                        physicalKeyDown || currentTime - lastEventAt < burstResetMillis

                                    // A click that already ended the burst clears burstActive. So
                                    // a quick tap (down at 0, up at 80, click at 260) gets no long
                                    // click at 650.
                                    if (burstActive && isStillActive && !longPressTriggered) {
                                        longPressTriggered = true
                                        normalClickJob?.cancel()
                                        normalClickJob = null

                                        latestOnLongClick?.invoke()
                                    }
                                }
                            }
                        }

                        physicalKeyDown = true
                        lastEventAt = now
                        true
                    }

                    KeyEventType.KeyUp -> {
                        physicalKeyDown = false
                        lastEventAt = now

                        // The long press already consumed this gesture. Suppress the click; the
                        // watchdog above ends the burst once the key stays up, so the pulses of a
                        // key still held count as the same press.
                        if (longPressTriggered) {
                            normalClickJob?.cancel()
                            normalClickJob = null
                            longPressJob?.cancel()
                            longPressJob = null
                        } else if (latestOnLongClick == null || event.key == Key.DirectionCenter) {
                            // With no long click to wait for, or with a centre key that reports a
                            // hold as repeated KeyDowns, the click fires at once after a full
                            // reset.
                            normalClickJob?.cancel()
                            normalClickJob = null
                            longPressJob?.cancel()
                            longPressJob = null
                            resetJob?.cancel()
                            resetJob = null
                            burstActive = false
                            burstStartedAt = 0L
                            lastEventAt = 0L
                            physicalKeyDown = false
                            longPressTriggered = false
                            latestOnClick()
                        } else {
                            normalClickJob?.cancel()
                            // The click is deferred so that a pulse's next KeyDown can cancel it.
                            normalClickJob = scope.launch {
                                delay(repeatDetectionMillis)

                                if (!longPressTriggered) {
                                    latestOnClick()

                                    longPressJob?.cancel()
                                    longPressJob = null
                                    // lastEventAt and longPressTriggered are left for the watchdog
                                    // to clear.
                                    burstActive = false
                                    burstStartedAt = 0L
                                    physicalKeyDown = false
                                }
                            }
                        }

                        true
                    }

                    else -> true
                }
            }
        }
    }
}

fun Key.isTvSelectKey(): Boolean {
    return this == Key.Enter ||
        this == Key.NumPadEnter ||
        this == Key.DirectionCenter
}
