/*
 * Saves a reminder for a stream's programme, schedules its notification and reports the outcome
 * through a feedback state, always clearing the busy flag at the end.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminderStore
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.reminders.BelvaLinReminderNotifications

internal suspend fun saveProgrammeReminder(
    store: BelvaLinProgrammeReminderStore,
    session: XtreamSession,
    profileId: String?,
    stream: XtreamStream,
    programme: XtreamEpgProgramme,
    context: Context,
    feedback: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val reminder = store.save(session, profileId, stream, programme)
        BelvaLinReminderNotifications.schedule(context, reminder)
        feedback.value = "Reminder set"
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        feedback.value =
            if (error is IllegalArgumentException) {
                error.message
            } else {
                "Could not save this reminder. Try again."
            }
    } finally {
        // Runs on success, failure and cancellation alike, so the busy flag never stays set.
        busy.value = false
    }
}
