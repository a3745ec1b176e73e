package uk.co.belvalin.data.iptv

/**
 * Display mode for Live TV.
 */
enum class BelvaLinLiveTvView(val displayName: String) {
    /**
     * The displayName values are plain English strings and are not localised.
     */
    DEFAULT("Default View"),

    TV_GUIDE("TV Guide"),
}
