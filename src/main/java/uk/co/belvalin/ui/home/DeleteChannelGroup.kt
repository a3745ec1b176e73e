/*
 * Deletes a group from the store by its id for the session and profile, and returns the store's
 * resulting group list.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinChannelGroupStore
import uk.co.belvalin.data.iptv.XtreamSession

suspend fun deleteChannelGroup(
    store: BelvaLinChannelGroupStore,
    session: XtreamSession,
    profileId: String?,
    group: BelvaLinChannelGroup,
): List<BelvaLinChannelGroup> = store.delete(session, profileId, group.id)
