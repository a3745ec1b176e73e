package uk.co.belvalin.data.iptv

/** Supported profile avatar families. */
enum class BelvaLinProfileAvatarKind {
    /**
     * With BUILT_IN, avatarValue names a built-in avatar such as the default.
     */
    BUILT_IN,
    CUSTOM,
}
