package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession

/** Move [channelId] down one slot in [group]. Returns the updated groups. */
internal suspend fun moveChannelDown(
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String?,
    group: BelvaLinChannelGroup,
    channelId: String,
): List<BelvaLinChannelGroup> =
    store.moveChannel(session, profileId, group.id, channelId, 1)
