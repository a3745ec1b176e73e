/*
 * Plain profile record; the avatar defaults to a built-in kind with DEFAULT_AVATAR_VALUE, and the
 * creation time defaults to the clock reading at construction.
 */
package uk.co.belvalin.data.iptv

/** A BelvaLin profile inside the IPTV feature. */
data class BelvaLinProfile(
    val id: String,
    val name: String,
    val avatarKind: BelvaLinProfileAvatarKind = BelvaLinProfileAvatarKind.BUILT_IN,
    val avatarValue: String = DEFAULT_AVATAR_VALUE,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
) {
    companion object {
        const val DEFAULT_AVATAR_VALUE: String = "steel_blue"
    }
}
