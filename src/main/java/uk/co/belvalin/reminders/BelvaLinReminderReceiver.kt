/*
 * Handles reminder broadcasts away from the main thread. onReceive calls goAsync, runs the work in
 * a coroutine on the IO dispatcher under a time limit, and finishes the broadcast in a finally
 * block. That block runs whether the work completes, throws or times out. A reminder URI's
 * scheme-specific part is passed to BelvaLinReminderNotifications.deliver. The four listed system
 * actions instead reload every stored reminder and schedule each one again.
 */
package uk.co.belvalin.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminderStore

class BelvaLinReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The PendingResult from goAsync lets the work outlive onReceive's return, and it must be
        // finished exactly once, which the finally block does.
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                // Either deliver a single reminder or reschedule all stored ones after
                // boot, update or clock changes, bounded by the receiver budget.
                withTimeout(RECEIVER_BUDGET_MS) {
                    // Only URIs with the belvalin-reminder scheme count; any other data falls
                    // through to the action check.
                    val scheme = intent.data?.takeIf { it.scheme == "belvalin-reminder" }
                        ?.schemeSpecificPart
                    if (scheme != null) {
                        BelvaLinReminderNotifications.deliver(context.applicationContext, scheme)
                    } else if (
                        intent.action in setOf(
                            Intent.ACTION_BOOT_COMPLETED,
                            Intent.ACTION_MY_PACKAGE_REPLACED,
                            Intent.ACTION_TIME_CHANGED,
                            Intent.ACTION_TIMEZONE_CHANGED,
                        )
                    ) {
                        BelvaLinProgrammeReminderStore(context).load().forEach {
                            BelvaLinReminderNotifications.schedule(context, it)
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                // Because this runs after success, failure or timeout, the broadcast is never left
                // pending.
                pending.finish()
            }
        }
    }

    companion object {
        /**
         * After 8,000 ms withTimeout cancels the work, and the catch swallows its
         * TimeoutCancellationException.
         */
        private const val RECEIVER_BUDGET_MS = 8_000L
    }
}
