/*
 * Draws three TV dialogs about scheduled programmes: the details of one guide entry with the
 * actions that fit its airing time, the saved reminders with a detail view for each one, and the
 * prompt shown while a reminded programme is on air. Reminder and recording actions come from the
 * composition locals LocalProgrammeReminders and LocalTvLibrary, and any action whose local is
 * null is left out. Each dialog creates a FocusRequester, attaches it to one button and requests
 * focus from a LaunchedEffect. That way the remote lands on a usable control when the dialog opens
 * or its content changes.
 */
package uk.co.belvalin.ui.home

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.reminders.BelvaLinReminderNotifications

/**
 * One programme of the guide or the catch-up list: its time and description, with the actions
 * that suit when it airs. A programme on now can be watched or recorded, one starting later can
 * be reminded, and a past one can be played from the provider's archive when [playCatchUp] is
 * given.
 */
@Composable
internal fun BelvaLinProgrammeDetailsDialog(
    stream: XtreamStream,
    programme: XtreamEpgProgramme,
    watch: (() -> Unit)? = null,
    dismiss: () -> Unit,
    canAddReminder: Boolean = true,
    playCatchUp: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val reminders = LocalProgrammeReminders.current
    val library = LocalTvLibrary.current
    val first = remember(programme) { FocusRequester() }
    // Epoch seconds, read again on every composition. Programme start and end are also in seconds
    // and are multiplied by 1000 only to format the subtitle.
    val now = System.currentTimeMillis() / 1_000L
    // The range is half-open. For a programme from 1000 to 2000, now = 1999 counts as on now,
    // while now = 2000 counts as already over.
    val onNow = now in programme.startEpochSeconds until programme.endEpochSeconds
    // This is null when there is no reminders controller or no saved reminder matches this stream
    // and programme. It decides both whether the reminder button appears and which label it
    // carries.
    val reminder = reminders?.find(stream, programme)
    BelvaLinTvDialog(
        identity = "programme-details",
        title = programme.title,
        subtitle = "${stream.name} \u00b7 ${
            DateUtils.formatDateRange(
                context,
                programme.startEpochSeconds * 1_000L,
                programme.endEpochSeconds * 1_000L,
                DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
            )
        }",
        onDismiss = dismiss,
    ) {
        if (programme.description.isNotBlank()) {
            Text(
                programme.description,
                color = secondaryTextBright,
                fontSize = 12.sp,
                maxLines = 6,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(14.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first action shown takes focus; Close always stands last.
            val actions = buildList<Pair<String, () -> Unit>> {
                // Each of these actions closes the dialog before running its callback, so playback
                // or recording starts with the dialog gone.
                if (onNow && watch != null) add("Watch" to { dismiss(); watch() })
                if (playCatchUp != null) add("Play" to { dismiss(); playCatchUp() })
                if (onNow && library != null) add("Record now" to { dismiss(); library.record(stream, programme) })
                // Only a programme that has not started can be reminded; an existing reminder can
                // still be cancelled from here.
                if (canAddReminder && reminders != null && (reminder != null || programme.startEpochSeconds > now)) {
                    // The toggle leaves the dialog open. On the next composition the reminder is
                    // looked up again, so the label flips between Remind me and Cancel reminder.
                    add((if (reminder != null) "Cancel reminder" else "Remind me") to { reminders.toggle(stream, programme) })
                }
                add("Close" to dismiss)
            }
            // Buttons share the row width equally, and only index 0 gets the requester. Close is
            // always added, so the list is never empty and the requester always has a button. Only
            // Remind me shows progress while the controller is busy.
            actions.forEachIndexed { index, (label, onClick) ->
                BelvaLinActionButton(
                    label,
                    onClick,
                    Modifier.weight(1f),
                    loading = label == "Remind me" && reminders?.busy == true,
                    focusRequester = first.takeIf { index == 0 },
                    horizontalPadding = 8.dp,
                    testTag = "programme-action:$label",
                )
            }
        }
        // The effect is keyed on the programme, so showing another programme in the same dialog
        // sends focus to its first action again.
        LaunchedEffect(programme) { requestDetailsDialogFocus(first) }
    }
}

/** The saved reminders of this account and profile; choosing one offers to watch or remove it. */
@Composable
internal fun BelvaLinProgrammeRemindersDialog(onDismiss: () -> Unit) {
    // Without a reminders controller the dialog draws nothing at all.
    val controller = LocalProgrammeReminders.current ?: return
    val context = LocalContext.current
    val first = remember { FocusRequester() }
    // Holds the reminder the user opened, or null while the list is shown.
    val details = remember { mutableStateOf<BelvaLinProgrammeReminder?>(null) }
    // The opened reminder is matched by id against the current entries. When that entry
    // disappears, for example after Remove reminder, chosen becomes null and the list returns.
    val chosen = details.value?.let { selected -> controller.entries.firstOrNull { it.id == selected.id } }
    // Back from the detail view returns to the list. Only back from the list calls onDismiss.
    BelvaLinTvDialog(
        identity = "programme-reminders-dialog",
        title = chosen?.title ?: "Reminders",
        subtitle = chosen?.channelName ?: "Programmes you have chosen in the TV Guide",
        onDismiss = { if (chosen != null) details.value = null else onDismiss() },
    ) {
        // The branches are checked in order: an opened reminder wins, then an error, then loading.
        // The empty message appears only once the controller is ready.
        when {
            chosen != null -> {
                if (chosen.description.isNotBlank()) {
                    Text(chosen.description, color = secondaryTextBright, fontSize = 12.sp, maxLines = 5, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(14.dp))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Watch channel hands the reminder to the controller and then closes the whole
                    // dialog, not just the detail view.
                    BelvaLinActionButton("Watch channel", { controller.watch(chosen); onDismiss() }, Modifier.weight(1f), focusRequester = first)
                    BelvaLinActionButton("Remove reminder", { controller.remove(chosen); details.value = null }, Modifier.weight(1f), destructive = true)
                    BelvaLinActionButton("Back", { details.value = null }, Modifier.weight(1f))
                }
            }

            controller.error != null -> {
                Text(controller.error, color = danger, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                BelvaLinActionButton("Try again", controller.retry, focusRequester = first)
            }

            !controller.ready -> Text("Loading reminders\u2026", color = secondaryTextBright, fontSize = 12.sp)

            controller.entries.isEmpty() -> Text(
                "Open a programme that starts later in the Guide and choose Remind me.",
                color = secondaryTextBright,
                fontSize = 12.sp,
            )

            else -> LazyColumn(
                Modifier.fillMaxWidth().heightIn(max = 300.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                val content = ReminderItemContent(controller.entries, context, controller.entries, first, details)
                items(controller.entries.size, key = { controller.entries[it].id }) { index -> content(this, index) }
            }
        }
        // The notification notice and Done button belong to the list view only and are hidden
        // while one reminder is open.
        if (chosen == null) {
            if (!BelvaLinReminderNotifications.notificationsEnabled(context)) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "Notifications are off, so reminders only show while BelvaLin is open.",
                    color = secondaryText,
                    fontSize = 10.sp,
                )
                BelvaLinActionButton("Notification settings", { openBelvaLinNotificationSettings(context) })
            }
            Spacer(Modifier.height(12.dp))
            // Done takes focus only when there are no reminder rows to focus, that is while
            // loading or when the list is empty.
            BelvaLinActionButton(
                "Done",
                onDismiss,
                Modifier.fillMaxWidth(),
                focusRequester = first.takeIf { controller.entries.isEmpty() || !controller.ready },
            )
        }
        // Focus is requested again when switching between list and detail, when loading finishes,
        // and when the list becomes empty or non-empty.
        LaunchedEffect(chosen?.id, controller.ready, controller.entries.isEmpty()) { requestRemindersDialogFocus(first) }
    }
}

/** Shown while a reminded programme is on air: watch its channel now, or dismiss the reminder. */
@Composable
internal fun BelvaLinProgrammeStartingDialog(
    entry: BelvaLinProgrammeReminder,
    now: Long,
    opening: Boolean,
    onWatch: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on the reminder id, so a dialog for a different reminder gets a fresh requester.
    val first = remember(entry.id) { FocusRequester() }
    // Seconds are compared directly. With a start of 1000 and now at 1090 the gap is 90, which
    // reads Starting now. At now 1200 the gap is 200, which reads On now. The identity carries the
    // reminder id, so each reminder gets its own dialog.
    BelvaLinTvDialog(
        identity = "programme-starting:${entry.id}",
        title = entry.title,
        // Within the first 120 seconds the programme is "Starting now", later "On now", as in
        // the notification.
        subtitle = "${entry.channelName} \u00b7 ${if (now - entry.startEpochSeconds < 120) "Starting now" else "On now"}",
        onDismiss = onDismiss,
    ) {
        if (entry.description.isNotBlank()) {
            Text(entry.description, color = secondaryTextBright, fontSize = 12.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(14.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While opening, both buttons are disabled and Watch now shows progress, so a second
            // press cannot start another open or dismiss the prompt partway through.
            BelvaLinActionButton("Watch now", onWatch, Modifier.weight(1f), primary = true, loading = opening, enabled = !opening, focusRequester = first)
            BelvaLinActionButton("Dismiss", onDismiss, Modifier.weight(1f), enabled = !opening)
        }
        // Runs once per reminder id, putting focus on Watch now.
        LaunchedEffect(entry.id) { requestStartingDialogFocus(first) }
    }
}
