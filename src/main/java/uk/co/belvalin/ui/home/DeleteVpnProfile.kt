/*
 * Deletes a profile by its id through the store and writes the state the store returns into the
 * Compose state, so observers see the shortened list.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.vpn.BelvaLinVpnProfile
import uk.co.belvalin.data.vpn.BelvaLinVpnProfileStore
import uk.co.belvalin.data.vpn.BelvaLinVpnStoredState

internal suspend fun deleteVpnProfile(
    profileStore: BelvaLinVpnProfileStore,
    profile: BelvaLinVpnProfile,
    storedState: androidx.compose.runtime.MutableState<BelvaLinVpnStoredState>
) {
    storedState.value = profileStore.deleteProfile(profile.id)
}
