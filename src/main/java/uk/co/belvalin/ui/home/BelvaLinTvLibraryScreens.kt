/*
 * Composables for TV-style modal dialogs and two library views: a catch-up browser for one live
 * channel's past programmes and a manager for saved recordings. Both views read a controller from
 * LocalTvLibrary and draw nothing when none is provided. The catch-up dialog loads its archive
 * data through produceState into a nullable Result, and the UI branches on it. The recordings
 * screen branches on the controller's error, ready and entries fields, and it overlays a
 * per-recording dialog. In both views one FocusRequester is handed to a single element through
 * takeIf or a condition, then claimed after a frame in a LaunchedEffect.
 */
package uk.co.belvalin.ui.home

import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamClient
import uk.co.belvalin.data.iptv.XtreamEpgClient
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.recordings.BelvaLinRecording

/**
 * Full-window modal with a 68% translucent scrim and a centred glass panel of at most 700dp by
 * 490dp, showing the small subtitle above a title of up to two lines and then the caller's
 * content. identity serves as both the focus region key and the panel's test tag.
 */
@Composable
fun BelvaLinTvDialog(
    identity: String,
    title: String,
    subtitle: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Turning off the platform default width lets the inner Box fill the whole window, so the
    // scrim covers the screen instead of a narrow dialog frame.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        BelvaLinFocusRegion(identity, active = true) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(appBackground.copy(alpha = 0.68f))
                    .padding(22.dp),
                contentAlignment = Alignment.Center
            ) {
                // widthIn comes before fillMaxWidth, so the panel fills the width only up to
                // 700dp. Padding after the glass surface insets the content inside the surface
                // rather than around it.
                Column(
                    modifier = Modifier
                        .widthIn(max = 700.dp)
                        .fillMaxWidth()
                        .heightIn(max = 490.dp)
                        .belvaLinGlassSurface()
                        .padding(22.dp)
                        .testTag(identity),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(subtitle, color = secondaryTextBright, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(5.dp))
                    Text(title, color = primaryText, fontSize = 24.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(14.dp))
                    // Content runs in ColumnScope, so callers can use weight, as the catch-up list
                    // does with weight(1f, fill = false) to shrink within the 490dp cap.
                    content()
                }
            }
        }
    }
}

@Composable
internal fun BelvaLinCatchUpDialog(
    session: XtreamSession,
    channel: XtreamStream,
    onDismiss: () -> Unit
) {
    // Without a provided controller the composable returns immediately and no dialog appears.
    val controller = LocalTvLibrary.current ?: return
    val context = LocalContext.current
    val doneFocus = remember { FocusRequester() }
    // reloadToken is a key of produceState, so incrementing it from Try again restarts the whole
    // load.
    var reloadToken by remember { mutableIntStateOf(0) }
    var selectedProgramme by remember { mutableStateOf<XtreamEpgProgramme?>(null) }
    // Starts as the passed channel and is replaced by the looked-up stream once loading succeeds.
    // The subtitle, the empty-archive branch and playback all read this refreshed copy rather than
    // channel.
    var archiveChannel by remember(session, channel) { mutableStateOf(channel) }
    // A null value means loading and a Result means finished. The producer restarts whenever
    // session, channel or reloadToken changes.
    val programmes by produceState<Result<List<XtreamEpgProgramme>>?>(
        initialValue = null,
        session,
        channel,
        reloadToken
    ) {
        // Resetting to null on every restart makes a retry show the loading text again instead of
        // the old failure.
        value = null
        // A non-negative tvArchiveDays is used as-is. A negative value, for example -1, triggers a
        // fresh live-stream fetch for the channel's category, with a blank category passed as
        // null, and the matching id is picked out. A missing id becomes a failure with "Channel
        // unavailable".
        val streamResult = if (channel.tvArchiveDays >= 0) {
            Result.success(channel)
        } else {
            XtreamClient.getLiveStreams(session, channel.categoryId.ifBlank { null })
                .mapCatching {
                    it.firstOrNull { item -> item.id == channel.id }
                        ?: error("Channel unavailable")
                }
        }
        value = streamResult.fold(
            onSuccess = { archive ->
                archiveChannel = archive
                val schedule = if (archive.tvArchiveDays > 0) {
                    XtreamEpgClient.getFullEpg(session, channel.id)
                } else {
                    Result.success(emptyList())
                }
                withContext(Dispatchers.Default) {
                    catchUpProgrammes(schedule, archive)
                }
            },
            onFailure = { Result.failure(it) }
        )
    }
    val dialogIdentity = "catch-up:${channel.id}"

    BelvaLinTvDialog(
        identity = dialogIdentity,
        title = "Catch-up",
        subtitle = "${channel.name} \u00b7 ${
            if (archiveChannel.tvArchiveDays > 0) "Up to ${archiveChannel.tvArchiveDays} days" else "Provider archive"
        }",
        onDismiss = onDismiss
    ) {
        // Branch order matters: loading, then failure, then a zero-day archive, then the list. A
        // successful empty result for a zero-day channel therefore shows the no-support text
        // rather than the empty-window text.
        when {
            programmes == null -> {
                Text("Loading past programmes\u2026", color = secondaryTextBright, fontSize = 12.sp)
            }

            programmes?.isFailure == true -> {
                Text("Past programmes could not be loaded from your provider.", color = secondaryTextBright, fontSize = 12.sp)
                // In the failure case, Try again holds doneFocus. The Done button's takeIf
                // excludes failures, so the requester is attached to only one element.
                BelvaLinActionButton(
                    text = "Try again",
                    onClick = { reloadToken++ },
                    focusRequester = doneFocus
                )
            }

            archiveChannel.tvArchiveDays == 0 -> {
                Text("This channel does not advertise catch-up support.", color = secondaryTextBright, fontSize = 12.sp)
            }

            else -> {
                val schedule = programmes?.getOrNull().orEmpty()
                if (schedule.isEmpty()) {
                    Text(
                        "Your provider has not supplied past programmes within this channel\u2019s catch-up window.",
                        color = secondaryTextBright,
                        fontSize = 12.sp,
                        maxLines = 3
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .fillMaxWidth()
                            .heightIn(max = 325.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // Rows are keyed by start time combined with title.
                        items(schedule, key = { "${it.startEpochSeconds}:${it.title}" }) { programme ->
                            val first = programmes?.getOrNull()?.firstOrNull()
                            BelvaLinContentRow(
                                title = programme.title,
                                metadata = DateFormat.getTimeFormat(context).format(Date(programme.startEpochSeconds * 1000L)),
                                actionLabel = "Details",
                                icon = Icons.Outlined.LiveTv,
                                onClick = { selectedProgramme = programme },
                                modifier = if (programme == first) Modifier.focusRequester(doneFocus) else Modifier
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        BelvaLinActionButton(
            text = "Done",
            onClick = onDismiss,
            modifier = Modifier.fillMaxWidth(),
            focusRequester = doneFocus.takeIf {
                // && binds tighter than ||, so Done gets the requester while loading, or on a
                // non-failed empty result. Tracing the cases: null gives Done, failure gives Try
                // again, success with rows gives the first row, and success with no rows gives
                // Done.
                programmes == null || programmes?.getOrNull().isNullOrEmpty() && programmes?.isFailure != true
            }
        )
        // Re-runs on each state change. awaitFrame lets the newly composed holder attach doneFocus
        // first, and the catch covers a frame where no holder is attached.
        LaunchedEffect(programmes) {
            awaitFrame()
            try {
                doneFocus.requestFocus()
            } catch (_: IllegalStateException) {
                // Ignored when the requester is not attached yet.
            }
        }
    }

    // Shown on top of the catch-up dialog while a programme is selected. Playback uses
    // archiveChannel, and reminders are turned off here.
    selectedProgramme?.let { programme ->
        BelvaLinProgrammeDetailsDialog(
            stream = archiveChannel,
            programme = programme,
            playCatchUp = { controller.playCatchUp(archiveChannel, programme) },
            dismiss = { selectedProgramme = null },
            canAddReminder = false
        )
    }
}

/**
 * Full-screen recordings library. It shows an error with retry, a loading line, empty-state
 * guidance or the list of entries, and it opens a dialog for the tapped entry.
 */
@Composable
internal fun BelvaLinRecordingsScreen(onBack: () -> Unit) {
    val controller = LocalTvLibrary.current ?: return
    val context = LocalContext.current
    val firstFocus = remember { FocusRequester() }
    var selectedRecording by remember { mutableStateOf<BelvaLinRecording?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Hardware back runs the same onBack as the Back button.
    BackHandler(onBack = onBack)
    BelvaLinFocusRegion("recordings-library") {
        Column(Modifier.fillMaxSize().padding(24.dp).testTag("recordings-library")) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                BelvaLinWordmark(compact = true)
                Spacer(Modifier.width(22.dp))
                Text("Recordings", color = primaryText, fontSize = 25.sp)
                Spacer(Modifier.weight(1f))
                BelvaLinActionButton(
                    text = "Back",
                    onClick = onBack,
                    focusRequester = firstFocus.takeIf { controller.entries.isEmpty() }
                )
            }
            Spacer(Modifier.height(12.dp))
            Text(
                "Saved on this device for your current IPTV account and profile.",
                color = secondaryTextBright,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(14.dp))
            when {
                // An error takes priority over ready, so a failure shows even if earlier data had
                // loaded.
                controller.error != null -> {
                    Text(controller.error.orEmpty(), color = danger, fontSize = 12.sp)
                    BelvaLinActionButton("Try again", controller.retry)
                }

                !controller.ready -> {
                    Text("Loading recordings\u2026", color = secondaryTextBright, fontSize = 12.sp)
                }

                controller.entries.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f).belvaLinGlassSurface().padding(24.dp),
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text("Your own TV library", color = primaryText, fontSize = 24.sp)
                        Spacer(Modifier.height(9.dp))
                        Text(
                            "Open a current programme\u2019s details in the Guide and choose Record now. In the live player, hold OK for recording and catch-up options.",
                            color = secondaryTextBright,
                            fontSize = 12.sp,
                            maxLines = 3
                        )
                        // Shown when the controller reports an active recording although this list
                        // is empty.
                        if (controller.recording) {
                            Spacer(Modifier.height(12.dp))
                            Text(
                                "A recording is running for another profile or account.",
                                color = secondaryText,
                                fontSize = 11.sp
                            )
                        }
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Entries are keyed by id. The literal state "recording" selects the
                        // in-progress wording; any other state shows the saved file size.
                        items(controller.entries, key = { it.id }) { entry ->
                            val status = if (entry.state == "recording") {
                                "Saving in background"
                            } else {
                                "Saved \u00b7 ${Formatter.formatShortFileSize(context, entry.bytes)}"
                            }
                            BelvaLinContentRow(
                                title = entry.title,
                                metadata = "${entry.channelName} \u00b7 $status",
                                actionLabel = if (entry.state == "recording") "Live" else "Options",
                                icon = Icons.Outlined.LiveTv,
                                onClick = { selectedRecording = entry },
                                modifier = if (entry.id == controller.entries.firstOrNull()?.id) Modifier.belvaLinRememberFocus("recordings", firstFocus).focusRequester(firstFocus) else Modifier
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(
                "One recording at a time. Another stream needs an additional provider connection.",
                color = secondaryText,
                fontSize = 10.sp
            )
        }
        // Keyed on Unit, so it runs once when the screen enters and focuses whichever element
        // holds firstFocus at that moment.
        LaunchedEffect(Unit) {
            awaitFrame()
            try {
                firstFocus.requestFocus()
            } catch (_: IllegalStateException) {
                // Ignored when the requester is not attached yet.
            }
        }
        // The rest draws the selected recording's dialog, and it stops here when nothing is
        // selected.
        val selected = selectedRecording ?: return@BelvaLinFocusRegion
        // Re-reading the entry by id keeps the dialog in step with live changes such as state and
        // bytes. If the entry has gone, for example after a delete, the effect clears the
        // selection and the confirm flag, and nothing is drawn.
        val current = controller.entries.firstOrNull { it.id == selected.id }
        if (current == null) {
            LaunchedEffect(selected.id) {
                selectedRecording = null
                confirmDelete = false
            }
            return@BelvaLinFocusRegion
        }
        // A fresh requester is created per recording id, so switching recordings does not reuse a
        // stale one.
        val dialogFocus = remember(current.id) { FocusRequester() }
        BelvaLinTvDialog(
            identity = "recording:${current.id}",
            title = current.title,
            subtitle = current.channelName,
            onDismiss = {
                selectedRecording = null
                confirmDelete = false
            }
        ) {
            // Minutes use integer division; 119 seconds shows as 1 min.
            Text(
                "${current.durationSeconds / 60L} min \u00b7 ${Formatter.formatShortFileSize(context, current.bytes)}",
                color = secondaryTextBright,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(12.dp))
            current.message?.let {
                Text(it, color = secondaryTextBright, fontSize = 12.sp, maxLines = 3)
                Spacer(Modifier.height(12.dp))
            }
            if (confirmDelete) {
                Text("Delete this recording and its video file?", color = primaryText, fontSize = 15.sp)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    BelvaLinActionButton(
                        "Delete recording",
                        {
                            // This button passes true, while Remove entry passes false, and the
                            // texts pair true with removing the video file. Only the confirm flag
                            // is reset here; the selection clears once the entry leaves the list,
                            // through the lookup above.
                            controller.delete(current, true)
                            confirmDelete = false
                        },
                        destructive = true,
                        modifier = Modifier.weight(1f)
                    )
                    // In the confirm step, Keep holds focus, so the destructive choice is not the
                    // default.
                    BelvaLinActionButton("Keep", { confirmDelete = false }, Modifier.weight(1f), focusRequester = dialogFocus)
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    if (current.state == "recording") {
                        BelvaLinActionButton("Stop recording", controller.stop, modifier = Modifier.weight(1f), focusRequester = dialogFocus)
                    } else {
                        // Play appears only with a uri and a positive byte count. It clears the
                        // selection before starting playback, so the dialog closes.
                        if (current.uri != null && current.bytes > 0) {
                            BelvaLinActionButton(
                                "Play",
                                {
                                    selectedRecording = null
                                    controller.playRecording(current)
                                },
                                modifier = Modifier.weight(1f),
                                focusRequester = dialogFocus
                            )
                        }
                        // Delete… takes focus only when there is no uri. When there is a uri but
                        // zero bytes, no button holds dialogFocus, and the focus request below
                        // throws and is caught.
                        BelvaLinActionButton("Delete\u2026", { confirmDelete = true }, Modifier.weight(1f), focusRequester = dialogFocus.takeIf { current.uri == null })
                        BelvaLinActionButton("Remove entry", {
                            controller.delete(current, false)
                            // Remove entry closes the dialog at once, without waiting for the list
                            // update.
                            selectedRecording = null
                        }, Modifier.weight(1f))
                    }
                    BelvaLinActionButton("Close", { selectedRecording = null }, Modifier.weight(1f))
                }
                if (current.state != "recording" && !confirmDelete) {
                    Spacer(Modifier.height(9.dp))
                    Text("Remove entry keeps the video file in its original folder.", color = secondaryText, fontSize = 10.sp)
                }
            }
            // Focus is claimed again when the recording changes, when the confirm step toggles, or
            // when the state changes, for example when a finished recording swaps Stop for Play.
            LaunchedEffect(current.id, confirmDelete, current.state) {
                awaitFrame()
                try {
                    dialogFocus.requestFocus()
                } catch (_: IllegalStateException) {
                    // Ignored when the requester is not attached yet.
                }
            }
        }
    }
}
