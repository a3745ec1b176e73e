/*
 * Shows a full-screen dialog for managing a user's channel groups, and it also adds or removes one
 * channel from groups. A handful of remembered flags (selected group, editing, deleting,
 * channel-membership mode) decide which one view is drawn, and goBack unwinds them in a fixed
 * order. Every change goes through runMutation into CoroutineScope.mutate, which runs a suspend
 * action, hands the returned group list to onChanged and then runs an optional follow-up. The
 * caller owns the group list, so the dialog only redraws from the groups it is given back. A
 * shared busy flag blocks new changes and navigation while one is in flight.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import java.util.concurrent.CancellationException

@Composable
fun BelvaLinChannelGroupsDialog(
    session: XtreamSession,
    profileId: String?,
    store: BelvaLinChannelGroupStore,
    groups: List<BelvaLinChannelGroup>,
    onChanged: (List<BelvaLinChannelGroup>) -> Unit,
    onDismiss: () -> Unit,
    channel: XtreamStream? = null,
    initialGroupId: String? = null
) {
    // The context is captured here because the name-loading effect below needs it for the
    // repository call.
    val context = LocalContext.current
    // This scope is tied to the dialog's composition, so launched mutations are cancelled if the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Passing a channel opens the dialog in membership mode, where each group row toggles that one
    // channel instead of opening the group.
    var showChannelMembership by remember { mutableStateOf(channel != null) }
    var selectedGroupId by remember { mutableStateOf(initialGroupId) }
    var editing by remember { mutableStateOf(false) }
    // The view flags have a priority: deleting, then editing, then a selected group, then the
    // list. The heading, the body branch and goBack all test them in that order.
    var deleting by remember { mutableStateOf(false) }
    var draftName by remember { mutableStateOf("") }
    // Busy and message are kept as MutableState objects, not just delegates, so the same holders
    // can be passed to mutate and to the member rows.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // The map is seeded with the passed channel's own id and name, so that channel already has a
    // readable name before any stream list is loaded.
    val streamNamesState = remember {
        mutableStateOf(channel?.let { mapOf(it.id to it.name) } ?: emptyMap<String, String>())
    }
    var streamNames by streamNamesState
    // This holds the id of the group member whose context menu is open, and null when no menu is
    // shown; it is handed to each member row.
    val menuStreamIdState = remember { mutableStateOf<String?>(null) }
    var menuStreamId by menuStreamIdState
    // This is looked up again on every recomposition from the caller's current list. After a
    // delete, or if the id no longer exists, it becomes null and the dialog falls back to the
    // group list.
    val selectedGroup = groups.firstOrNull { it.id == selectedGroupId }
    // The effect restarts when the session, the selection or the mode changes. It loads names only
    // for the group detail view, and only if at least one member id has no name yet. A failed load
    // is ignored, and the menu then falls back to "Channel <id>".
    LaunchedEffect(session, selectedGroupId, showChannelMembership) {
        if (selectedGroupId != null && !showChannelMembership) {
            val groupChannelIds = selectedGroup?.channelIds.orEmpty()
            val missingNames = groupChannelIds.any { it !in streamNames }
            if (missingNames) {
                // The name map is built on Dispatchers.Default and then assigned in the effect's
                // coroutine, so large stream lists are mapped off the main thread.
                XtreamContentRepository.getAllLiveStreams(context, session).onSuccess { streams ->
                    streamNames = withContext(Dispatchers.Default) {
                        streamNamesById(streams)
                    }
                }
            }
        }
    }
    // While a save runs, back is ignored so the dialog cannot close mid-mutation. Otherwise each
    // press undoes one level: for example, a rename with a group selected goes first to the group
    // view, then to the list, then dismisses. Membership mode is not reset here.
    fun goBack() {
        if (busy) return
        message = null
        when {
            deleting -> deleting = false
            editing -> editing = false
            selectedGroupId != null -> selectedGroupId = null
            else -> onDismiss()
        }
    }
    // Binds mutate to this dialog's busy, message and onChanged state, so call sites supply only
    // the action and an optional step after success.
    fun runMutation(action: suspend () -> List<BelvaLinChannelGroup>, onSaved: () -> Unit = {}) =
        scope.mutate(busyState, messageState, onChanged, onSaved, action)
    Dialog(
        onDismissRequest = { goBack() },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The key encodes the whole visible state. For example, group g1 in its delete view gives
        // "channel-groups:g1:false:true:false", so the focus region gets a new key each time the
        // view changes.
        val scopeKey = "channel-groups:${selectedGroupId.orEmpty()}:$editing:$deleting:$showChannelMembership"
        BelvaLinFocusRegion(key = scopeKey, active = true) {
        val listFocus = remember { FocusRequester() }
        val primaryFocus = remember { FocusRequester() }
        // This runs once for each focus-region key. Each view attaches listFocus to its first
        // action button, so focus lands there. runCatching stops a throw from requestFocus, such
        // as when no element holds the requester yet, from crashing the dialog.
        LaunchedEffect(Unit) { runCatching { listFocus.requestFocus() } }
        Box(
            Modifier.fillMaxSize().background(appBackground.copy(alpha = 0.65f)).padding(22.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                Modifier
                    .widthIn(max = 540.dp)
                    .fillMaxWidth()
                    .fillMaxHeight(0.93f)
                    .belvaLinGlassSurface()
                    .padding(22.dp)
                    .testTag("channel-groups-dialog"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    if (showChannelMembership) "Channel groups" else "Your channel groups",
                    color = secondaryText,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    when {
                        // In the delete view the group name falls back to empty text if the group
                        // is gone, instead of failing on null.
                        deleting -> "Delete ${selectedGroup?.name.orEmpty()}?"
                        editing -> if (selectedGroup == null) "Create a group" else "Rename group"
                        showChannelMembership -> channel?.name.orEmpty()
                        selectedGroup != null -> selectedGroup.name
                        else -> "Make Live TV yours."
                    },
                    color = primaryText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Spacer(Modifier.height(10.dp))
                // The message holds the last failure text from mutate, or null. Editing the name,
                // navigating back or starting a new mutation clears it.
                message?.let {
                    Text(it, color = danger, fontSize = 11.sp, maxLines = 2)
                    Spacer(Modifier.height(8.dp))
                }
                when {
                    deleting -> {
                        Text(
                            "The group will be removed. Your provider channels and favourites will stay available.",
                            color = secondaryTextBright,
                            fontSize = 12.sp
                        )
                        // A weighted spacer pushes the confirm buttons to the bottom of the
                        // fixed-height column.
                        Spacer(Modifier.weight(1f))
                        BelvaLinActionButton(
                            text = "Keep group",
                            onClick = { deleting = false },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            focusRequester = listFocus
                        )
                        Spacer(Modifier.height(8.dp))
                        // The group is read at click time, and the click does nothing if it is
                        // already gone. Only after a successful delete does onSaved leave the
                        // delete view and clear the selection, which returns to the list.
                        BelvaLinActionButton(
                            text = "Delete group",
                            onClick = {
                                val target = selectedGroup
                                if (target != null) runMutation(
                                    action = {
                                        deleteChannelGroup(
                                            store,
                                            session,
                                            profileId,
                                            target
                                        )
                                    },
                                    onSaved = { deleting = false; selectedGroupId = null }
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            destructive = true
                        )
                    }

                    editing -> {
                        // Done on the keyboard moves focus to the Save button instead of saving
                        // straight away.
                        TvLoginTextField(
                            value = draftName,
                            onValueChange = {
                                draftName = it.take(49)
                                message = null
                            },
                            label = "Group name",
                            enabled = !busy,
                            onDone = { requestBelvaLinExplicitFocus(primaryFocus) }
                        )
                        Text(
                            "Up to 48 characters. Groups are saved for this account and profile.",
                            color = secondaryText,
                            fontSize = 10.sp
                        )
                        Spacer(Modifier.weight(1f))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            BelvaLinActionButton(
                                text = "Cancel",
                                onClick = {
                                    editing = false
                                    message = null
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !busy,
                                focusRequester = listFocus
                            )
                            // The same selectedGroup that chooses the "Create a group" or "Rename
                            // group" heading is passed as current. The membership-mode flag is
                            // passed along, so a group made from a channel's dialog is told to
                            // take that channel.
                            BelvaLinActionButton(
                                text = if (busy) "Saving…" else "Save group",
                                onClick = {
                                    runMutation(
                                        action = {
                                            saveChannelGroup(
                                                current = selectedGroup,
                                                store = store,
                                                session = session,
                                                profileId = profileId,
                                                channel = channel,
                                                requestedName = draftName,
                                                putChannelInChosenGroup = showChannelMembership
                                            )
                                        },
                                        onSaved = { editing = false }
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !busy,
                                focusRequester = primaryFocus
                            )
                        }
                    }

                    // The group detail view appears only outside membership mode; in membership
                    // mode a selected group still shows the list of toggles.
                    selectedGroup != null && !showChannelMembership -> {
                        Text(
                            "${selectedGroup.channelIds.size} channels · Select a channel to move or remove it.",
                            color = secondaryText,
                            fontSize = 11.sp
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Rename starts the draft from the current name, unlike Create group,
                            // which clears it.
                            BelvaLinActionButton(
                                text = "Rename",
                                onClick = {
                                    draftName = selectedGroup.name
                                    editing = true
                                },
                                modifier = Modifier.weight(1f),
                                enabled = !busy,
                                focusRequester = listFocus
                            )
                            BelvaLinActionButton(
                                text = "Delete",
                                onClick = { deleting = true },
                                modifier = Modifier.weight(1f),
                                enabled = !busy,
                                destructive = true
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // With no members, a hint is shown above an empty list.
                        if (selectedGroup.channelIds.isEmpty()) {
                            Text(
                                "Hold OK on a channel in Live TV, then choose Add to channel group.",
                                color = secondaryTextBright,
                                fontSize = 12.sp
                            )
                        }
                        LazyColumn(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Items are keyed by channel id, so rows keep their identity when
                            // moved. Ids within a group must be unique, because LazyColumn rejects
                            // duplicate keys.
                            items(
                                count = selectedGroup.channelIds.size,
                                key = { index -> selectedGroup.channelIds[index] }
                            ) { channelIndex ->
                                // Each member opens its menu to move or remove it; disabled while
                                // a save runs.
                                ChannelGroupMemberItemContent(selectedGroup.channelIds, streamNamesState, menuStreamIdState, busyState)
                                    .invoke(this, channelIndex)
                            }
                        }
                        // This button calls goBack, so with a selected group and no edit or delete
                        // open it clears the selection.
                        Spacer(Modifier.height(10.dp))
                        BelvaLinActionButton(
                            text = "Back to groups",
                            onClick = { goBack() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy
                        )
                    }

                    else -> {
                        // The hint text follows the mode: membership mode shows toggles, while
                        // management mode shows rows that open a group.
                        Text(
                            if (showChannelMembership) "Select a group to add or remove this channel. A tick means it’s included." else "Create groups, then hold OK on any Live TV channel to add it.",
                            color = secondaryTextBright,
                            fontSize = 12.sp
                        )
                        Spacer(Modifier.height(12.dp))
                        // Clearing the draft before editing, with no group selected, is what makes
                        // the editor show the create heading.
                        BelvaLinActionButton(
                            text = "Create group",
                            onClick = {
                                draftName = ""
                                editing = true
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy,
                            focusRequester = listFocus
                        )
                        Spacer(Modifier.height(12.dp))
                        LazyColumn(
                            Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            verticalArrangement = Arrangement.spacedBy(7.dp)
                        ) {
                            // Rows are keyed by group id, so toggling or reordering keeps each
                            // row's state tied to its group.
                            items(
                                count = groups.size,
                                key = { index -> groups[index].id }
                            ) { groupIndex ->
                                val group = groups[groupIndex]
                                if (showChannelMembership && channel != null) {
                                    // Membership is read from the caller's list on each
                                    // recomposition. The tick and the add-or-remove choice
                                    // therefore always follow the last list given back through
                                    // onChanged, not a local copy.
                                    val included = channel.id in group.channelIds
                                    BelvaLinRadioRow(
                                        label = group.name,
                                        selected = included,
                                        onClick = {
                                            runMutation(
                                                action = {
                                                    if (included) removeChannelFromGroup(
                                                        store,
                                                        session,
                                                        profileId,
                                                        group,
                                                        channel.id
                                                    )
                                                    else addChannelToGroup(
                                                        store,
                                                        session,
                                                        profileId,
                                                        group,
                                                        channel.id
                                                    )
                                                }
                                            )
                                        },
                                        enabled = !busy,
                                        modifier = Modifier.semantics {
                                            // A tick alone is not spoken, so the included state is
                                            // also exposed as a state description.
                                            stateDescription =
                                                if (included) "Included" else "Not included"
                                        }
                                    )
                                } else {
                                    // Outside membership mode a row only selects the group; the
                                    // detail view then comes from the selectedGroup branch above.
                                    BelvaLinSelectableRow(
                                        label = group.name,
                                        hint = "${group.channelIds.size} channels",
                                        enabled = !busy,
                                        onClick = { selectedGroupId = group.id },
                                        modifier = Modifier.semantics {
                                            stateDescription = "${group.channelIds.size} channels"
                                        },
                                        contentDescription = "${group.name}, ${group.channelIds.size} channels"
                                    )
                                }
                            }
                        }
                        // Leaving membership mode is one-way within this dialog. Because the mode
                        // is an effect key, it also lets the name-loading effect run for any group
                        // selected later.
                        if (showChannelMembership) {
                            BelvaLinActionButton(
                                text = "Manage groups",
                                onClick = { showChannelMembership = false },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !busy
                            )
                            Spacer(Modifier.height(8.dp))
                        }
                        // Done dismisses directly instead of stepping back through goBack, and it
                        // is disabled while busy.
                        BelvaLinActionButton(
                            text = "Done",
                            onClick = onDismiss,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy
                        )
                    }
                }
            }
        }
        // The menu is drawn outside the main column but inside the focus region, over the group
        // view. It needs both an open menu id and a selected group.
        val actionStreamId = menuStreamId
        if (actionStreamId != null && selectedGroup != null) {
            val actionGroup = selectedGroup
            // If the stream list has not given a name, the title falls back to the id, for example
            // "Channel 1234".
            val actionName = streamNames[actionStreamId] ?: "Channel $actionStreamId"
            // indexOf returns -1 when the id is no longer in the group, and this disables both
            // move actions below.
            val actionIndex = actionGroup.channelIds.indexOf(actionStreamId)
            BelvaLinContextMenu(
                title = actionName,
                actions = buildList {
                    add(
                        BelvaLinContextAction(
                            "up",
                            "Move up",
                            actionIndex > 0
                        ) {
                            runMutation(
                                action = {
                                    moveChannelUp(
                                        store,
                                        session,
                                        profileId,
                                        actionGroup,
                                        actionStreamId
                                    )
                                }
                            )
                        }
                    )
                    add(
                        BelvaLinContextAction(
                            "down",
                            "Move down",
                            actionIndex in 0..actionGroup.channelIds.lastIndex - 1
                        ) {
                            runMutation(
                                action = {
                                    moveChannelDown(
                                        store,
                                        session,
                                        profileId,
                                        actionGroup,
                                        actionStreamId
                                    )
                                }
                            )
                        }
                    )
                    add(
                        BelvaLinContextAction("remove", "Remove from group", destructive = true) {
                            runMutation(
                                action = {
                                    removeChannelFromGroup(
                                        store,
                                        session,
                                        profileId,
                                        actionGroup,
                                        actionStreamId
                                    )
                                }
                            )
                        }
                    )
                },
                onDismiss = { menuStreamId = null }
            )
        }
        }
    }
}

/**
 * Runs one group change at a time. The action's returned list goes to onChanged and then onSaved
 * runs, and both happen only if the action and onChanged finish without throwing.
 */
internal fun CoroutineScope.mutate(
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onChanged: (List<BelvaLinChannelGroup>) -> Unit,
    onSaved: () -> Unit = {},
    action: suspend () -> List<BelvaLinChannelGroup>,
) {
    // The check and the set happen synchronously, before the launch. A second tap that arrives
    // before the coroutine starts is therefore already rejected.
    if (busy.value) return
    busy.value = true
    // A stale error is cleared at the start, so a retry that succeeds shows no old message.
    error.value = null
    launch {
        try {
            onChanged(action())
            onSaved()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that a cancelled scope, such as when the dialog leaves
            // composition, ends normally and is never shown as a save error.
            throw cancelled
        } catch (failure: Exception) {
            // Any other failure, including one thrown by onChanged or onSaved, shows its message,
            // or this fallback when the message is null; the follow-up step is skipped.
            error.value = failure.message ?: "Could not save channel groups. Try again."
        } finally {
            // Busy is reset in finally, so success, failure and cancellation all re-enable the
            // buttons.
            busy.value = false
        }
    }
}
