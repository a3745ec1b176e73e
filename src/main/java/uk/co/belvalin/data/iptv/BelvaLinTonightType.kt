/*
 * Chooses film, episode or either, each with its display label.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinTonightType(val label: String) {
    EITHER("Film or episode"),
    MOVIE("A film"),
    EPISODE("One episode")
}
