/*
 * When a Compose effect is disposed, passes the held token to
 * BelvaLinReminderNotifications.unregisterForeground.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.DisposableEffectResult
import uk.co.belvalin.reminders.BelvaLinReminderNotifications

private class ForegroundDisposable(
    private val token: Any,
) : DisposableEffectResult {
    override fun dispose() {
        BelvaLinReminderNotifications.unregisterForeground(token)
    }
}
