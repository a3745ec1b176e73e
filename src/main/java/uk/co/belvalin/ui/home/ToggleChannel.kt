package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession

/**
 * Toggle [channelId] in [group]. Returns the updated groups list.
 */
private suspend fun toggleChannel(
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String?,
    group: BelvaLinChannelGroup,
    channelId: String,
): List<BelvaLinChannelGroup> =
    store.toggleChannel(session, profileId, group.id, channelId)

/** Add [channelId] to [group] unless it is there already. Returns the updated groups list. */
internal suspend fun addChannelToGroup(
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String?,
    group: BelvaLinChannelGroup,
    channelId: String,
): List<BelvaLinChannelGroup> =
    if (channelId in group.channelIds) store.load(session, profileId)
    else toggleChannel(store, session, profileId, group, channelId)

/** Remove [channelId] from [group] if it is there. Returns the updated groups list. */
internal suspend fun removeChannelFromGroup(
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String?,
    group: BelvaLinChannelGroup,
    channelId: String,
): List<BelvaLinChannelGroup> =
    if (channelId !in group.channelIds) store.load(session, profileId)
    else toggleChannel(store, session, profileId, group, channelId)
