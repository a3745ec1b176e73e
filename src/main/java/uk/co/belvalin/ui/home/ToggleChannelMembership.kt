/*
 * Asks the store to toggle channel membership using only the group and channel ids, and returns
 * its group list; ChannelGroupToggle calls this in assignment mode.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

suspend fun toggleChannelMembership(
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String?,
    group: BelvaLinChannelGroup,
    channel: XtreamStream,
): List<BelvaLinChannelGroup> = store.toggleChannel(session, profileId, group.id, channel.id)
