package uk.co.belvalin.data.iptv

/** Persisted profile state. */
data class BelvaLinProfileState(
    val schemaVersion: Int = 1,
    val enabled: Boolean = false,
    val askOnStartup: Boolean = false,
    val activeProfileId: String? = null,
    val legacyOwnerProfileId: String? = null,
    val profiles: List<BelvaLinProfile> = emptyList(),
) {
    /** The profile matching [activeProfileId], falling back to the first profile. */
    val activeProfile: BelvaLinProfile?
        get() = profiles.firstOrNull { it.id == activeProfileId } ?: profiles.firstOrNull()
}
