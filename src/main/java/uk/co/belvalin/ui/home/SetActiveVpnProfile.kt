/*
 * Marks a profile as active by its id through the store and writes the store's returned state into
 * the Compose state.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.vpn.BelvaLinVpnProfile
import uk.co.belvalin.data.vpn.BelvaLinVpnProfileStore
import uk.co.belvalin.data.vpn.BelvaLinVpnStoredState

internal suspend fun setActiveVpnProfile(
    profileStore: BelvaLinVpnProfileStore,
    profile: BelvaLinVpnProfile,
    storedState: androidx.compose.runtime.MutableState<BelvaLinVpnStoredState>
) {
    storedState.value = profileStore.setActiveProfile(profile.id)
}
