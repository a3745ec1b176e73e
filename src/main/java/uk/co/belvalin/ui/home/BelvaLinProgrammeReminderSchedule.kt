/*
 * Schedules a notification for each reminder in the loaded state, or none when that state is null.
 * It then cancels notifications whose IDs are not in entries.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.runtime.State
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder
import uk.co.belvalin.reminders.BelvaLinReminderNotifications

internal fun scheduleAndCancelReminders(
    context: Context,
    entries: List<BelvaLinProgrammeReminder>,
    loaded: State<ProgrammeReminderLoad?>,
) {
    loaded.value?.entries.orEmpty().forEach { reminder ->
        BelvaLinReminderNotifications.schedule(context, reminder)
    }
    // Active IDs come from entries, not from the loaded state, so the two lists can differ.
    val activeIds = entries.mapTo(HashSet()) { it.id }
    BelvaLinReminderNotifications.cancelNotificationsOutside(context, activeIds)
}
