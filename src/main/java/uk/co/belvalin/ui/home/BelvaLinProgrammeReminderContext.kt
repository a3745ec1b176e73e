/*
 * Manages programme reminders for the home UI. The host composable loads saved reminders from the
 * store and keeps only those for the current server source and profile, and only while live TV is
 * enabled. It keeps notifications in step with that list and hands descendants a controller
 * through a composition local so they can toggle, remove or watch reminders. Watching takes two
 * steps: watch records the reminder and the current navigation key, then an effect finds the
 * channel among the live streams that are not hidden and plays it only if nothing has changed
 * meanwhile. A second composable shows a starting dialog for due reminders while the app is in the
 * foreground.
 */
package uk.co.belvalin.ui.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.tv.material3.Text
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder
import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminderStore
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.isVisibleTo
import uk.co.belvalin.data.iptv.belvaLinReminderSource
import uk.co.belvalin.deployment.BelvaLinFeatures
import uk.co.belvalin.reminders.BelvaLinReminderNavigation
import uk.co.belvalin.reminders.BelvaLinReminderNotifications

/**
 * Descendants that are not inside a host read null here.
 */
internal val LocalProgrammeReminders = staticCompositionLocalOf<BelvaLinProgrammeReminderController?> { null }

/**
 * Wraps content with the reminder controller, a feedback banner and the due-reminder dialog.
 * navigationKey marks the section a watch request came from, so a request is dropped if the user
 * has moved to another section.
 */
@Composable
fun BelvaLinProgrammeReminderHost(
    session: XtreamSession?,
    profileId: String?,
    onWatch: (XtreamStream, List<XtreamStream>) -> Unit,
    navigationKey: String? = "",
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val features = LocalBelvaLinFeatures.current
    val store = remember(context) { BelvaLinProgrammeReminderStore(context) }
    val scope = rememberCoroutineScope()
    // The source depends only on the server URL and username and is null without a session, so
    // changes to other session fields reuse the earlier source.
    val source = remember(session?.serverUrl, session?.username) { session?.let(::belvaLinReminderSource) }
    // These updated states let the opening effect read the latest identity, feature flag and
    // navigation key after its network load suspends, rather than the values captured when it
    // started.
    val currentIdentity = rememberUpdatedState(source to profileId)
    val currentLiveTvEnabled = rememberUpdatedState(features.liveTv)
    val currentNavigationKey = rememberUpdatedState(navigationKey)
    // Marks this identity as in the foreground while the host is on screen.
    DisposableEffect(
        source,
        profileId,
        features.liveTv,
    ) {
        // A fresh token for each run of the effect lets onDispose unregister exactly this
        // registration, even if another host registered the same source and profile.
        val foregroundOwner = Any()
        if (source != null && features.liveTv) {
            BelvaLinReminderNotifications.registerForeground(
                foregroundOwner,
                source,
                profileId,
            )
        }
        onDispose {
            BelvaLinReminderNotifications.unregisterForeground(foregroundOwner)
        }
    }
    // Each increment is a key change for produceState, which drops the old subscription and
    // subscribes again; retry relies on this after a load error.
    var storeRefreshVersion by remember { mutableIntStateOf(0) }
    // These states are keyed on source and profile, so switching identity resets the saving flag,
    // the feedback and any pending open.
    val saving = remember(source, profileId) { mutableStateOf(false) }
    val feedback = remember(source, profileId) { mutableStateOf<String?>(null) }
    val openingSectionKey = remember(source, profileId) { mutableStateOf<String?>("") }
    val openingReminder = remember(source, profileId) { mutableStateOf<BelvaLinProgrammeReminder?>(null) }
    // The permission result is not read; saving goes ahead whatever the user answers.
    val permissionLauncher =
        androidx.activity.compose.rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { }
    // Null means not loaded yet. Each emission replaces the list. A failure gives an empty list
    // with a message, which makes the controller not ready. Cancellation is rethrown so a key
    // change does not show up as a load error.
    val reminderState = produceState<ProgrammeReminderLoad?>(
        null,
        store,
        storeRefreshVersion,
    ) {
        try {
            store.observe().collect { entries ->
                value = ProgrammeReminderLoad(entries, null)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            value = ProgrammeReminderLoad(emptyList(), "Your reminders could not be loaded. Try again.")
        }
    }
    // For example, with entries for two profiles, only the ones visible to the current source and
    // profile pair are kept. With live TV off the list is always empty.
    val visibleReminders = remember(reminderState.value, source, profileId, features.liveTv) {
        if (!features.liveTv) {
            emptyList()
        } else {
            reminderState.value?.entries.orEmpty().filter {
                it.isVisibleTo(source, profileId)
            }
        }
    }
    // Runs again whenever the loaded entries or the identity change, and does the scheduling work
    // off the main thread.
    LaunchedEffect(reminderState.value?.entries, source, profileId, features.liveTv) {
        withContext(Dispatchers.IO) {
            scheduleAndCancelReminders(context, visibleReminders, reminderState)
        }
    }
    // Opens the reminder's channel once it is still reachable from the same section and identity.
    LaunchedEffect(openingReminder.value, source, profileId, features.liveTv, navigationKey) {
        val target = openingReminder.value ?: return@LaunchedEffect
        // A request made from a different section is discarded rather than played.
        if (openingSectionKey.value != navigationKey) {
            openingReminder.value = null
            return@LaunchedEffect
        }
        val activeSession = session ?: return@LaunchedEffect
        if (!target.isVisibleTo(source, profileId) || !features.liveTv) {
            return@LaunchedEffect
        }
        try {
            // Channels in hidden live TV categories are left out, so a reminder cannot open a
            // channel the user has hidden.
            val hiddenCategoryIds =
                BelvaLinIptvCategoryStore(context)
                    .load(activeSession, BelvaLinIptvCategorySection.LIVE_TV).hiddenIds
            val streams =
                XtreamContentRepository.getAllLiveStreams(context, activeSession)
                    .getOrThrow()
                    .filterNot { it.categoryId in hiddenCategoryIds }
            // A channel that is no longer listed raises an error. The catch below turns this into
            // feedback and leaves the reminder stored.
            val stream = streams.firstOrNull { it.id == target.channelId }
                ?: error("Channel no longer available")
            // Checked again after the suspending loads. If the profile, the feature flag or the
            // section changed meanwhile, nothing is removed and nothing plays.
            if (
                currentIdentity.value == (source to profileId) &&
                currentLiveTvEnabled.value &&
                currentNavigationKey.value == openingSectionKey.value
            ) {
                // The reminder is used up: it is deleted and its notification cancelled before
                // playback starts.
                store.remove(target.id)
                BelvaLinReminderNotifications.cancel(context, target)
                onWatch(stream, streams)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            feedback.value = "This channel is unavailable. Your reminder is still saved."
        } finally {
            // Clearing in every outcome, cancellation included, ends the busy state and allows the
            // next watch request.
            openingReminder.value = null
        }
    }

    // The controller is rebuilt on each recomposition, so its lambdas capture the current states
    // and lists.
    val controller =
        BelvaLinProgrammeReminderController(
            entries = visibleReminders,
            ready = reminderState.value != null && reminderState.value?.error == null,
            error = reminderState.value?.error,
            busy = saving.value || openingReminder.value != null,
            retry = { storeRefreshVersion += 1 },
            toggle = { stream: XtreamStream, programme: XtreamEpgProgramme ->
                val active = session
                if (active != null && features.liveTv && !saving.value) {
                    // Toggling works only after a load that succeeded, because the existence check
                    // below reads the loaded list.
                    if (
                        reminderState.value?.error == null &&
                        reminderState.value != null
                    ) {
                        // Toggle semantics: a visible reminder matching this stream and programme
                        // is cancelled; otherwise a new one is saved.
                        val existing = visibleReminders.firstOrNull {
                            it.matches(stream, programme)
                        }
                        if (existing != null) {
                            if (existing.isVisibleTo(source, profileId)) {
                                // Clearing a pending open for the same reminder restarts the
                                // opening effect, which then sees null and stops.
                                if (openingReminder.value?.id == existing.id) {
                                    openingReminder.value = null
                                }
                                scope.launch {
                                    try {
                                        store.remove(existing.id)
                                        BelvaLinReminderNotifications.cancel(context, existing)
                                    } catch (cancellation: CancellationException) {
                                        throw cancellation
                                    } catch (_: Exception) {
                                        feedback.value = "Could not cancel this reminder. Try again."
                                    }
                                }
                            }
                        } else {
                            // The flag is stored in a private preferences file, so it persists
                            // across launches. Before Android 13 no runtime request is made.
                            val preferences = context.getSharedPreferences(
                                "belvalin_reminder_permissions",
                                Context.MODE_PRIVATE,
                            )
                            // Asks for notification permission only once.
                            if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS,
                                ) != PackageManager.PERMISSION_GRANTED &&
                                !preferences.getBoolean("requested", false)
                            ) {
                                // The flag is written before the request, so a dismissed or denied
                                // prompt is not shown again.
                                preferences.edit().putBoolean("requested", true).apply()
                                permissionLauncher.launch(
                                    Manifest.permission.POST_NOTIFICATIONS,
                                )
                            }
                            // The flag is set synchronously, before the coroutine starts, so a
                            // second toggle during the save is rejected by the check on saving
                            // above.
                            saving.value = true
                            scope.launch {
                                saveProgrammeReminder(
                                    store = store,
                                    session = active,
                                    profileId = profileId,
                                    stream = stream,
                                    programme = programme,
                                    context = context,
                                    feedback = feedback,
                                    busy = saving,
                                )
                            }
                        }
                    }
                }
            },
            remove = { entry ->
                if (entry.isVisibleTo(source, profileId)) {
                    // Removing a reminder that is being opened cancels the open, as in toggle.
                    if (openingReminder.value?.id == entry.id) {
                        openingReminder.value = null
                    }
                    scope.launch {
                        try {
                            store.remove(entry.id)
                            BelvaLinReminderNotifications.cancel(context, entry)
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (_: Exception) {
                            feedback.value = "Could not cancel this reminder. Try again."
                        }
                    }
                }
            },
            watch = { entry ->
                if (entry.isVisibleTo(source, profileId) && openingReminder.value == null) {
                    openingSectionKey.value = navigationKey
                    openingReminder.value = entry
                }
            },
        )
    // Each new message restarts the 3.5 second timer. Setting the same message again does not
    // change the key, so it does not extend the time shown.
    LaunchedEffect(feedback.value) {
        if (feedback.value != null) {
            delay(3_500)
            feedback.value = null
        }
    }
    CompositionLocalProvider(
        LocalProgrammeReminders provides controller,
    ) {
        Box(Modifier.fillMaxSize()) {
            content()
            // Feedback takes priority over the opening notice, so only one banner shows at the
            // bottom.
            feedback.value?.let { message ->
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .belvaLinGlassSurface()
                        .padding(horizontal = 18.dp, vertical = 10.dp)
                        .testTag("reminder-feedback"),
                ) {
                    Text(message, color = primaryText, fontSize = 12.sp)
                }
            } ?: openingReminder.value?.let {
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(16.dp)
                        .belvaLinGlassSurface()
                        .padding(horizontal = 18.dp, vertical = 10.dp)
                        .testTag("reminder-feedback"),
                ) {
                    Text("Opening channel…", color = primaryText, fontSize = 12.sp)
                }
            }
        }
        // The dialog is placed after the content box but inside the provider, with watch and
        // dismiss going through the controller's checks.
        BelvaLinDueProgrammeReminder(
            session = session,
            entries = visibleReminders,
            ready = controller.ready,
            opening = openingReminder.value != null,
            onWatch = controller.watch,
            onDismiss = controller.remove,
        )
    }
}

/**
 * Shows a starting dialog for the due reminder to show, only while the app is in the foreground
 * and a session exists.
 */
@Composable
private fun BelvaLinDueProgrammeReminder(
    session: XtreamSession?,
    entries: List<BelvaLinProgrammeReminder>,
    ready: Boolean,
    opening: Boolean,
    onWatch: (BelvaLinProgrammeReminder) -> Unit,
    onDismiss: (BelvaLinProgrammeReminder) -> Unit,
) {
    val context = LocalContext.current
    val isForeground = BelvaLinAppPlaybackLifecycle.isForeground
        .collectAsState()
    val requestedReminderId =
        BelvaLinReminderNavigation.requestedId.collectAsState()
    // Drops a navigation request for a reminder that no longer exists.
    LaunchedEffect(requestedReminderId.value, ready, entries, session) {
        // Waits for a successful load and a session, so a request that arrives before the
        // reminders load is not consumed too early.
        if (ready && session != null) {
            requestedReminderId.value?.let { requested ->
                if (entries.none { it.id == requested }) {
                    BelvaLinReminderNavigation.consume(requested)
                }
            }
        }
    }
    // The time is in whole seconds since the epoch, and this value is passed to isDue and to the
    // dialog.
    val currentTime = remember { mutableLongStateOf(System.currentTimeMillis() / 1_000) }
    LaunchedEffect(
        entries,
        isForeground.value,
    ) {
        // The one-second ticker runs only while there are entries and the app is in the
        // foreground. When it restarts, it updates the time at once.
        if (entries.isEmpty() || !isForeground.value) return@LaunchedEffect
        while (true) {
            currentTime.longValue = System.currentTimeMillis() / 1_000
            delay(1_000)
        }
    }
    // In the background the session is treated as null, which leaves no due entries, so no dialog
    // shows.
    val activeSession = if (isForeground.value) session else null
    val dueEntries = activeSession
        ?.let { entries.filter { it.isDue(currentTime.longValue) } }
        .orEmpty()
    // The category store is read only when something is due.
    val hiddenCategoryIds = activeSession
        ?.takeIf { dueEntries.isNotEmpty() }
        ?.let { currentSession ->
            BelvaLinIptvCategoryStore(context)
                .load(currentSession, BelvaLinIptvCategorySection.LIVE_TV)
                .hiddenIds
        }
        .orEmpty()
    val visibleDueEntries = dueEntries
        .filterNot { it.categoryId in hiddenCategoryIds }
    // A reminder requested through notification navigation comes first. For example, with due
    // entries A and B and B requested, B is shown; with no request, A is shown.
    val due = visibleDueEntries
        .firstOrNull { it.id == requestedReminderId.value }
        ?: visibleDueEntries.firstOrNull()
    due?.let {
        BelvaLinProgrammeStartingDialog(
            entry = it,
            now = currentTime.longValue,
            opening = opening,
            onWatch = { onWatch(it) },
            onDismiss = { onDismiss(it) },
        )
    }
}

/**
 * Opens the app's notification settings page on Android 8 and later, and the app details page on
 * older versions.
 */
fun openBelvaLinNotificationSettings(context: Context) {
    val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    } else {
        Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
    }
    // NEW_TASK is added because the context may not be an activity. If no activity handles the
    // notification settings intent, the app details page is opened instead.
    try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: ActivityNotFoundException) {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
