/*
 * Profile list plus active id; activeProfile is null when the id matches no profile.
 */
package uk.co.belvalin.data.vpn

data class BelvaLinVpnStoredState(
    val profiles: List<BelvaLinVpnProfile> = emptyList(),
    val activeProfileId: String? = null,
) {
    val activeProfile: BelvaLinVpnProfile?
        get() = profiles.find { it.id == activeProfileId }
}
