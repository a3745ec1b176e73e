/*
 * Content filters for discovery, each holding its display label.
 */
package uk.co.belvalin.ui.home

enum class DiscoveryFilter(val label: String) {
    ALL("All"),
    MOVIES("Movies"),
    SERIES("Series")
}
