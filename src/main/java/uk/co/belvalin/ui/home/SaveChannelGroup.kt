package uk.co.belvalin.ui.home


import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * With no current group this creates one, otherwise it renames the current group; requestedName
 * is used unchanged in both cases.
 */
suspend fun saveChannelGroup(
    current: BelvaLinChannelGroup?,
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String?,
    channel: XtreamStream?,
    requestedName: String,
    putChannelInChosenGroup: Boolean,
): List<BelvaLinChannelGroup> = if (current == null) {
    // A new group starts with the channel being assigned, if any.
    store.create(
        session,
        profileId,
        requestedName,
        channel?.id.takeIf { putChannelInChosenGroup },
    )
} else {
    // Renaming never touches membership, even while assigning.
    store.rename(
        session,
        profileId,
        current.id,
        requestedName,
    )
}
