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
    profileId: String,
    group: BelvaLinChannelGroup,
    channelId: String,
): List<BelvaLinChannelGroup> =
    store.toggleChannel(session, profileId, group.id, channelId)
