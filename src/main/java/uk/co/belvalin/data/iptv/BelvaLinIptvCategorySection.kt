package uk.co.belvalin.data.iptv

/** Sections into which IPTV categories are grouped. */
enum class BelvaLinIptvCategorySection(val displayName: String) {
    /**
     * Each section's display name is the label shown to the user.
     */
    LIVE_TV("Live TV"),
    MOVIES("Movies"),
    SERIES("Series"),
}
