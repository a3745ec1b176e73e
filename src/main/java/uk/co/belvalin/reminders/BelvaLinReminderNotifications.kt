/*
 * Turns stored programme reminders into wake-up alarms and local notifications. schedule registers
 * an alarm keyed by the reminder ID. deliver takes a reminder ID, reloads the reminder and
 * re-checks it through isAllowed. If matching playback is in the foreground, deliver only claims
 * the reminder; otherwise it claims it and posts a tagged notification. registerForeground and
 * unregisterForeground write one shared volatile scope that deliver reads, and cancel and
 * cancelNotificationsOutside find alarms and notifications through the same URI data and tag
 * scheme.
 */
package uk.co.belvalin.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import uk.co.belvalin.MainActivity
import uk.co.belvalin.R
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinProfileStore
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminderStore
import uk.co.belvalin.data.iptv.XtreamAccount
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.isVisibleTo
import uk.co.belvalin.data.iptv.belvaLinReminderSource
import uk.co.belvalin.deployment.BelvaLinDeployment
import uk.co.belvalin.ui.home.BelvaLinAppPlaybackLifecycle

/**
 * Schedules and delivers programme reminder notifications.
 *
 * Due alarms are checked against feature availability, source, profile, hidden categories,
 * foreground playback and notification permission before a local notification is posted.
 */
object BelvaLinReminderNotifications {
    private const val DUE_ACTION = "uk.co.belvalin.PROGRAMME_REMINDER"
    private const val CHANNEL = "programme_reminders"
    /**
     * Every reminder uses this ID, so the tag built from TAG_PREFIX plus the reminder ID is what
     * keeps their notifications apart; notify and cancel must both pass that tag.
     */
    private const val NOTIFICATION_ID = 108
    private const val TAG_PREFIX = "programme:"
    /**
     * Written by registerForeground and unregisterForeground and read once into a local in
     * deliver; volatile makes the latest write visible to whichever thread runs deliver.
     */
    @Volatile
    private var foregroundScope: ForegroundScope? = null

    private data class ForegroundScope(
        val token: Any,
        val source: String,
        val profile: String?,
    )

    internal fun registerForeground(token: Any, source: String, profile: String?) {
        foregroundScope = ForegroundScope(token, source, profile)
    }

    internal fun unregisterForeground(token: Any) {
        // Identity comparison means a caller can only clear the scope it registered itself, so a
        // later registration by another token is left in place.
        if (foregroundScope?.token === token) foregroundScope = null
    }

    /**
     * The request code is always 0; reminders get separate PendingIntents because intent equality
     * includes the data URI. schedule and cancel build equal intents, which is how cancel finds
     * the alarm.
     */
    private fun alarm(context: Context, reminder: BelvaLinProgrammeReminder): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, BelvaLinReminderReceiver::class.java)
                .setAction(DUE_ACTION)
                .setData(Uri.parse("belvalin-reminder:${reminder.id}")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Schedules a wake-up alarm at the programme start unless it was already notified or has started. */
    fun schedule(
        context: Context,
        reminder: BelvaLinProgrammeReminder,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        // Start times are stored in seconds, for example 1700000000 becomes 1700000000000 ms for
        // AlarmManager.
        val triggerAt = reminder.startEpochSeconds * 1000L
        if (reminder.notified || triggerAt <= nowMillis) return
        ensureChannel(context)
        // The alarm may fire during Doze but is not exact. Scheduling the same reminder again
        // replaces the earlier alarm because the PendingIntent matches.
        context.getSystemService(AlarmManager::class.java)?.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            alarm(context, reminder),
        )
    }

    fun cancel(context: Context, reminder: BelvaLinProgrammeReminder) {
        context.getSystemService(AlarmManager::class.java)?.cancel(alarm(context, reminder))
        // Uses the same tag and ID as notify in deliver, so only this reminder's notification is
        // removed.
        context.getSystemService(NotificationManager::class.java)
            ?.cancel("$TAG_PREFIX${reminder.id}", NOTIFICATION_ID)
    }

    /** Cancels posted programme notifications whose reminder ID is not in [allowedIds]. */
    fun cancelNotificationsOutside(context: Context, allowedIds: Set<String>) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Only notifications whose tag has the programme prefix are considered; the rest of the
        // tag is compared as a reminder ID, so an empty allowedIds removes every programme
        // notification.
        manager.activeNotifications
            .filter { it.tag?.startsWith(TAG_PREFIX) == true && it.tag.removePrefix(TAG_PREFIX) !in allowedIds }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * All three conditions must hold. On Android O and later, a channel that does not exist yet
     * yields a null importance, which is not IMPORTANCE_NONE, so the result can still be true.
     */
    fun notificationsEnabled(context: Context): Boolean =
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED) &&
            NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                context.getSystemService(NotificationManager::class.java)
                    ?.getNotificationChannel(CHANNEL)
                    ?.importance != NotificationManager.IMPORTANCE_NONE)

    internal fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Creating a channel that already exists is allowed, so this can run before each schedule
        // and delivery; Android keeps any importance the user has changed.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "Programme reminders",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply { description = "Programmes you have chosen in the TV Guide" },
        )
    }

    /** Checks whether a reminder may still be shown for the current features, source, profile and hidden categories. */
    internal suspend fun isAllowed(context: Context, reminder: BelvaLinProgrammeReminder): Boolean {
        val resolution = BelvaLinDeployment.resolveFeatures(context, false)
        if (!resolution.features.liveTv) {
            return false
        }

        val profileState = BelvaLinProfileStore(context).loadState()
        // With profiles disabled, profileId is null and visibility is checked against the source
        // alone.
        val profileId = profileState.activeProfileId.takeIf { profileState.enabled }
        // Without stored credentials no source can be derived, so the reminder is refused.
        val credentials = XtreamCredentialStore(context).loadCredentials() ?: return false
        val source = belvaLinReminderSource(credentials.serverUrl, credentials.username)
        if (!reminder.isVisibleTo(source, profileId)) {
            return false
        }

        // Builds a session from the stored server URL and username only so the category store can
        // load this account's live TV category settings.
        val session = XtreamSession(
            serverUrl = credentials.serverUrl,
            username = credentials.username,
            password = "",
            account = XtreamAccount(
                authenticated = true,
                username = credentials.username,
                status = "Active",
                expiryDate = null,
                activeConnections = 0,
                maxConnections = 1,
                serverUrl = credentials.serverUrl,
            ),
        )
        val categories = BelvaLinIptvCategoryStore(context)
            .load(session, BelvaLinIptvCategorySection.LIVE_TV)
        // A reminder whose category the user has hidden is refused even though its source and
        // profile match.
        return reminder.categoryId !in categories.hiddenIds
    }

    internal suspend fun deliver(context: Context, id: String) {
        val store = BelvaLinProgrammeReminderStore(context)
        val now = System.currentTimeMillis() / 1000L
        // Only an unnotified reminder that isDue reports due for the current second is handled; an
        // unknown, claimed or not-yet-due ID ends here without effect.
        val reminder = store.load().firstOrNull { it.id == id && !it.notified && it.isDue(now) }
            ?: return
        ensureChannel(context)
        if (!isAllowed(context, reminder)) return
        val scope = foregroundScope
        // While the app is in the foreground for the reminder's source and profile, the reminder
        // is claimed without posting, so it is not shown later.
        if (BelvaLinAppPlaybackLifecycle.isForeground.value &&
            scope != null &&
            reminder.isVisibleTo(scope.source, scope.profile)
        ) {
            store.claimNotification(id, now)
            return
        }
        if (!notificationsEnabled(context)) {
            return
        }
        // A null claim result stops delivery before anything is posted.
        val claimed = store.claimNotification(id, now) ?: return

        val launch = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java)
                .setAction("uk.co.belvalin.OPEN_PROGRAMME_REMINDER")
                .setData(Uri.parse("belvalin-reminder:${claimed.id}"))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Example: start 1000 and now 1090 gives 90, under 120, so "Starting now"; now 1200 gives
        // 200, so "On now".
        val text = "${claimed.channelName} · ${if (now - claimed.startEpochSeconds < 120) "Starting now" else "On now"}"
        // The timeout removes the notification when the programme ends: end 5000 and now 4100 give
        // 900000 ms, and an end already passed still gives 1000 ms.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_programme_reminder)
            .setContentTitle(claimed.title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text\n${claimed.description}"))
            .setContentIntent(launch)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setTimeoutAfter((claimed.endEpochSeconds - now).coerceAtLeast(1L) * 1000L)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // Posting is guarded by the runtime notification permission check that Android 13 and
        // later require.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
        ) {
            context.getSystemService(NotificationManager::class.java)
                ?.notify("$TAG_PREFIX${claimed.id}", NOTIFICATION_ID, notification)
        }
        // If the reminder is no longer stored, remove its alarm and notification again.
        if (store.load().none { it.id == id }) cancel(context, claimed)
    }

}
