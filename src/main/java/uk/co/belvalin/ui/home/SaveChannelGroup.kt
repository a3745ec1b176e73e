package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * With no selected group this creates one, otherwise it renames the selected group; draftName is
 * used unchanged in both cases.
 */
suspend fun saveChannelGroup(
    selected: BelvaLinChannelGroup?,
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String,
    channel: XtreamStream?,
    draftName: MutableState<String>,
    assigning: MutableState<Boolean>,
): List<BelvaLinChannelGroup> = if (selected == null) {
    // A new group starts with the channel being assigned, if any.
    store.create(
        session,
        profileId,
        draftName.value,
        channel?.id.takeIf { assigning.value },
    )
} else {
    // Renaming never touches membership, even while assigning.
    store.rename(
        session,
        profileId,
        selected.id,
        draftName.value,
    )
}
