/*
 * Hosts the TV recordings library and shares one controller with everything composed inside it.
 * Stored recordings are loaded and observed, filtered to the current source, profile and visible
 * live categories, and newest-first entries go to the controller. The controller's lambdas set
 * local state: the playback being shown, the catch-up channel and the recording waiting to be
 * confirmed. Dialogs and the player are composed from that state below the content. Feedback
 * messages appear at the bottom and clear themselves after five seconds. The record-now dialog
 * picks a stop time and a storage folder before the recording service is started.
 */
package uk.co.belvalin.ui.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.tv.material3.Text
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinIptvCategorySection
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryStore
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.buildXtreamCatchUpUrl
import uk.co.belvalin.data.iptv.belvaLinReminderSource
import uk.co.belvalin.deployment.BelvaLinFeatures
import uk.co.belvalin.recordings.BelvaLinRecording
import uk.co.belvalin.recordings.BelvaLinRecordingNavigation
import uk.co.belvalin.recordings.BelvaLinRecordingService
import uk.co.belvalin.recordings.BelvaLinRecordingStorage
import uk.co.belvalin.recordings.BelvaLinRecordingStore

/**
 * Defaults to null, so composables outside a library host read null.
 */
val LocalTvLibrary = compositionLocalOf<BelvaLinTvLibraryController?> { null }

/**
 * Keys much of its state on source and profile, so switching either drops any open player,
 * catch-up dialog or pending recording.
 */
@Composable
fun BelvaLinTvLibraryHost(
    session: XtreamSession?,
    profileId: String?,
    onOpenLibrary: () -> Unit,
    onVideoStarting: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val features = LocalBelvaLinFeatures.current
    // Recomputed only when the server URL or username changes; it is null without a session.
    val source = remember(session?.serverUrl, session?.username) { session?.let(::belvaLinReminderSource) }
    val store = remember(context) { BelvaLinRecordingStore(context) }
    var generation by remember { mutableIntStateOf(0) }
    // Kept as a state object, not only a delegate, so deleteRecordingEntry can write its own
    // message into the same state.
    val feedbackState = remember(source, profileId) { mutableStateOf<String?>(null) }
    var feedback by feedbackState
    val startFeedback by BelvaLinRecordingService.startFailure.collectAsState()
    // Copies a service start failure into feedback, then resets the shared value so the same
    // failure is not shown twice.
    LaunchedEffect(startFeedback) {
        if (startFeedback != null) {
            feedback = startFeedback
            BelvaLinRecordingService.startFailure.value = null
        }
    }
    var playback by remember(source, profileId) { mutableStateOf<BelvaLinTvPlayback?>(null) }
    var archiveStream by remember(source, profileId) { mutableStateOf<XtreamStream?>(null) }
    var pendingRecording by remember(source, profileId) { mutableStateOf<Pair<XtreamStream, XtreamEpgProgramme?>?>(null) }
    val requestedLibrary by BelvaLinRecordingNavigation.requested.collectAsState()
    val liveFeatureEnabled = features.liveTv
    // The request flag is reset even when live TV is off, so an ignored request does not fire
    // later once the feature is enabled.
    LaunchedEffect(requestedLibrary, session, liveFeatureEnabled) {
        if (requestedLibrary && session != null) {
            if (features.liveTv) {
                playback = null
                archiveStream = null
                pendingRecording = null
                onOpenLibrary()
            }
            BelvaLinRecordingNavigation.requested.value = false
        }
    }
    // Restarts when the store or generation changes; retry increments generation to reload after
    // an error. Interrupted recordings are recovered on the IO dispatcher before observing begins.
    val load = produceState<RecordingLoad?>(initialValue = null, store, generation) {
        try {
            withContext(Dispatchers.IO) { recoverInterruptedRecordings(store) }
            store.observe().collect { value = RecordingLoad(it, null) }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            value = RecordingLoad(
                emptyList(),
                "Your recordings could not be loaded. Try again.",
            )
        }
    }.value
    // Keyed on load, so hidden live categories are read again each time the store emits.
    val liveHiddenCategories = remember(load, session, features.liveTv) {
        session?.let { BelvaLinIptvCategoryStore(context).load(it, BelvaLinIptvCategorySection.LIVE_TV).hiddenIds }
            ?: emptySet()
    }
    val entries = remember(load, source, profileId, liveHiddenCategories, features.liveTv) {
        // With live TV off the list is empty, so playRecording and delete, which both require the
        // entry to be in this list, do nothing.
        if (!features.liveTv) return@remember emptyList()
        (load?.entries.orEmpty()).filter {
            it.isVisibleTo(
                source,
                profileId,
            ) && it.categoryId !in liveHiddenCategories
        }
            .sortedByDescending { it.startedSeconds }
    }
    val notificationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Clears all three overlays together, so at most one of them survives a library switch.
    fun closePlayback() {
        playback = null
        archiveStream = null
        pendingRecording = null
    }

    fun showLibrary() {
        closePlayback()
        onOpenLibrary()
    }

    // Calls onVideoStarting before showing the player, and does nothing while live TV is disabled.
    fun play(value: BelvaLinTvPlayback) {
        if (features.liveTv) {
            onVideoStarting()
            playback = value
        }
    }

    // Rebuilt on every recomposition, so its flags and lambdas always read the latest load and
    // state.
    val controller = BelvaLinTvLibraryController(
        entries = entries,
        ready = load != null && load.error == null,
        error = load?.error,
        recording = load?.entries.orEmpty().any { it.state == "recording" },
        playing = playback != null,
        record = { stream, programme ->
            if (features.liveTv && session != null) {
                // Captured in a local val so the null and error checks can smart-cast it.
                val currentLoad = load
                when {
                    currentLoad == null || currentLoad.error != null -> {
                        feedback =
                            "Your recordings are unavailable. Open the library and try again."
                        showLibrary()
                    }
                    // Caps the library at 200 stored entries, counting all loaded entries rather
                    // than only the visible ones.
                    currentLoad.entries.size >= 200 -> {
                        feedback =
                            "Your recording library is full. Remove an entry before recording again."
                        showLibrary()
                    }
                    // The store's state and the service's active id are both checked, so a
                    // recording known to only one of them still blocks a second start.
                    currentLoad.entries.any { it.state == "recording" } -> {
                        feedback =
                            "A recording is already running. Stop it before starting another."
                        showLibrary()
                    }
                    BelvaLinRecordingService.activeId != null -> {
                        feedback =
                            "A recording is already running. Stop it before starting another."
                        showLibrary()
                    }
                    else -> pendingRecording = stream to programme
                }
            }
        },
        catchUp = { stream ->
            if (features.liveTv && session != null) {
                // Only remembers the channel; the catch-up dialog below is composed from this
                // state.
                archiveStream = stream
            }
        },
        playCatchUp = { stream, programme ->
            session?.let { current ->
                val url = buildXtreamCatchUpUrl(current, stream, programme)
                // A null URL is always reported to the user as outside the catch-up window.
                if (url == null) {
                    feedback = "This programme is outside the provider’s catch-up window."
                } else {
                    // The start position is the programme's second within its minute: a start at
                    // 20:15:42 gives 42 × 1000 = 42000 ms. Duration is end minus start, so 3600
                    // seconds gives 3600000 ms.
                    play(
                        BelvaLinTvPlayback(
                            uri = url,
                            title = programme.title,
                            subtitle = "Catch-up · ${stream.name}",
                            positionMs = programme.startEpochSeconds.mod(60L) * 1000L,
                            durationMs = (programme.endEpochSeconds - programme.startEpochSeconds) * 1000L,
                            archive = BelvaLinArchivePlayback(current, stream, programme),
                        ),
                    )
                }
            }
        },
        playRecording = { entry ->
            if (entry in entries && entry.state != "recording") {
                entry.uri?.let {
                    play(
                        BelvaLinTvPlayback(
                            uri = it,
                            title = entry.title,
                            subtitle = "Recording · ${entry.channelName}",
                            durationMs = 1000L * entry.durationSeconds,
                        ),
                    )
                }
            }
        },
        delete =
            { entry, deletePlayableFile ->
                if (entry in entries && entry.state != "recording") {
                    // Runs on the IO dispatcher; the store is read again afterwards because only a
                    // missing entry counts as a successful delete.
                    scope.launch(Dispatchers.IO) {
                        try {
                            deleteRecordingEntry(deletePlayableFile, context, entry, store, feedbackState)
                            // A failed delete keeps the entry and leaves its own message.
                            if (store.load().none { it.id == entry.id }) {
                                feedback =
                                    if (deletePlayableFile) {
                                        "Recording and file removed."
                                    } else {
                                        "Recording removed. Its file was kept."
                                    }
                            }
                        } catch (_: Exception) {
                            // Only thrown failures arrive here; a delete that returns normally but
                            // leaves the entry is left to deleteRecordingEntry's message.
                            feedback = "Recording could not be removed. Try again."
                        }
                    }
                }
            },
        stop = { BelvaLinRecordingService.stop(context) },
        retry = { generation += 1 },
        openLibrary = ::showLibrary,
        closePlayback = ::closePlayback,
    )

    // Turning the feature off closes any open player and dialogs, matching the guards inside the
    // lambdas.
    LaunchedEffect(liveFeatureEnabled) {
        if (!liveFeatureEnabled) {
            playback = null
            archiveStream = null
            pendingRecording = null
        }
    }

    // Keyed on the text, so a different message restarts the five-second timer, while setting the
    // same text again does not.
    LaunchedEffect(feedback) {
        if (feedback != null) {
            delay(5000)
            feedback = null
        }
    }

    // The catch-up dialog, record dialog and player are composed after the content, inside the
    // provider, so they can also read the controller.
    CompositionLocalProvider(LocalTvLibrary provides controller) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()
            feedback?.let {
                Text(
                    it,
                    Modifier.align(Alignment.BottomCenter).padding(18.dp).belvaLinGlassSurface().padding(14.dp),
                    primaryText,
                    fontSize = 11.sp,
                )
            }
        }
        // The catch-up dialog needs a session; without one, the pending channel stays set but
        // nothing is shown.
        archiveStream?.let { stream ->
            session?.let { current ->
                BelvaLinCatchUpDialog(current, stream) { archiveStream = null }
            }
        }
        // BelvaLinRecordNowDialog returns the chosen stop time in seconds, which is passed
        // straight to the service as the planned duration.
        pendingRecording?.let { (recordingStream, programme) ->
            BelvaLinRecordNowDialog(
                channel = recordingStream,
                programme = programme,
                onDismiss = { pendingRecording = null },
                onStart = { durationSeconds ->
                    session?.let { current ->
                        if (controller.ready) {
                            // On any exception showLibrary is not reached, so pendingRecording
                            // stays set and the dialog stays open next to the error message.
                            try {
                                val preferences =
                                    context.getSharedPreferences("belvalin_reminder_permissions", Context.MODE_PRIVATE)
                                // Notification permission is asked for only on API 33 and later,
                                // and at most once, because the flag is saved before the request.
                                if (
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                                    PackageManager.PERMISSION_GRANTED &&
                                    !preferences.getBoolean("recordingRequested", false)
                                ) {
                                    preferences.edit { putBoolean("recordingRequested", true) }
                                    // The request is asynchronous; the recording starts right away
                                    // whatever the user answers.
                                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                                }
                                onVideoStarting()
                                BelvaLinRecordingService.start(
                                    context = context,
                                    session = current,
                                    profileId = profileId,
                                    stream = recordingStream,
                                    title = programme?.title ?: recordingStream.name,
                                    plannedDurationSeconds = durationSeconds,
                                )
                                // Closing the overlays clears pendingRecording, which removes this
                                // dialog, and then opens the library.
                                showLibrary()
                            } catch (_: Exception) {
                                feedback = "Recording could not start. Keep BelvaLin open and try again."
                            }
                        }
                    }
                },
            )
        }
        playback?.let { value ->
            BelvaLinTvPlaybackScreen(value) { playback = null }
        }
    }
}

/**
 * Lets the user choose a stop time and a storage location, then reports the stop time in seconds
 * through onStart; the folder choice is saved through BelvaLinRecordingStorage immediately rather
 * than passed on.
 */
@Composable
private fun BelvaLinRecordNowDialog(
    channel: XtreamStream,
    programme: XtreamEpgProgramme?,
    onDismiss: () -> Unit,
    onStart: (Long) -> Unit,
) {
    val context = LocalContext.current
    val focus = remember { FocusRequester() }
    val storage = remember { BelvaLinRecordingStorage(context) }
    // Starts from the saved folder; null means device storage.
    var tree by remember { mutableStateOf(storage.tree()) }
    var folderError by remember { mutableStateOf<String?>(null) }
    // Seconds from now until the programme ends, kept only when between one minute and four hours.
    // An end 25 minutes away gives 1500 and is kept; 30 seconds or 5 hours away gives null.
    val programmeDuration = remember(programme) {
        val now = System.currentTimeMillis() / 1_000
        (programme?.endEpochSeconds ?: 0L) - now
    }.takeIf { it in 60L..14_400L }
    // Defaults to the programme end when usable, otherwise one hour. remember has no key, so the
    // choice survives recomposition even as time passes.
    var duration by remember { mutableLongStateOf(programmeDuration ?: 60 * 60L) }
    val openFolder =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { selected ->
            selected?.let {
                try {
                    // The folder is stored only after persistable read and write access is
                    // granted; on failure the previous folder stays selected.
                    context.contentResolver.takePersistableUriPermission(
                        it,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                    )
                    storage.setTree(it)
                    tree = it
                    folderError = null
                } catch (_: Exception) {
                    folderError = "That folder cannot be used. Choose another folder or device storage."
                }
            }
        }
    BelvaLinTvDialog(
        identity = "record-now",
        title = channel.name,
        subtitle = "Record now",
        onDismiss = onDismiss,
    ) {
        Text(programme?.title ?: "Live channel recording", color = primaryText, fontSize = 16.sp, maxLines = 2)
        Spacer(Modifier.height(12.dp))
        Text("Stop after", color = secondaryTextBright, fontSize = 11.sp)
        // The programme-end option comes first, and a preset equal to it is dropped so two buttons
        // never share one value. Initial focus goes to the button holding the default duration.
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            (
                listOfNotNull(programmeDuration?.let { it to "Programme end" }) +
                    listOf(
                        30 * 60L to "30 min",
                        60 * 60L to "1 hour",
                        2 * 60 * 60L to "2 hours",
                        4 * 60 * 60L to "4 hours",
                    ).filter { it.first != programmeDuration }
                )
                .forEach { (value, label) ->
                    BelvaLinActionButton(
                        label,
                        { duration = value },
                        Modifier.weight(1f),
                        selected = duration == value,
                        focusRequester = focus.takeIf { value == (programmeDuration ?: 60 * 60L) },
                        horizontalPadding = 8.dp,
                    )
                }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            if (tree == null) "Save to device storage" else "Save to your chosen folder",
            color = secondaryTextBright,
            fontSize = 11.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            BelvaLinActionButton(
                "Choose folder…",
                {
                    try {
                        // The current folder is passed as the picker's starting location; null
                        // lets the picker choose.
                        openFolder.launch(tree)
                    } catch (_: ActivityNotFoundException) {
                        // Only a missing picker activity is caught here; device storage remains
                        // usable.
                        folderError = "Folder selection is unavailable on this device. Device storage is available."
                    }
                },
                Modifier.weight(1f),
            )
            if (tree != null) {
                BelvaLinActionButton(
                    "Use device storage",
                    { storage.setTree(null); tree = null },
                    Modifier.weight(1f),
                )
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "Keep the device on. Watching another stream uses another provider connection. " +
                "Recordings in device storage are removed if BelvaLin is uninstalled.",
            color = secondaryText,
            fontSize = 10.sp,
            maxLines = 3,
        )
        folderError?.let { Text(it, color = danger, fontSize = 10.sp, maxLines = 2) }
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            BelvaLinActionButton("Start recording", { onStart(duration) }, Modifier.weight(1f))
            BelvaLinActionButton("Cancel", onDismiss, Modifier.weight(1f))
        }
        // Requested once after the dialog content is composed, so the focus requester is already
        // attached to its button.
        LaunchedEffect(Unit) { focus.requestFocus() }
    }
}
