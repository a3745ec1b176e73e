/*
 * Defines the display density options, each pairing a short label with a description shown to
 * users.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinDisplayDensityPreference(
    val displayName: String,
    val description: String,
) {
    STANDARD(
        "Standard",
        "Balanced spacing, readable controls and generous artwork.",
    ),
    COMPACT("Compact", "Fits more content on screen across BelvaLin."),
}
