/*
 * Catalogue filter choices, each with a long label (ending in "only" except for ALL) and a compact
 * label.
 */
package uk.co.belvalin.ui.home

internal enum class BelvaLinCatalogueFilter(
    val displayName: String,
    val shortName: String,
) {
    ALL("All items", "All"),
    FAVOURITES("Favourites only", "Favourites"),
    IN_PROGRESS("In Progress only", "In Progress"),
    WATCHED("Watched only", "Watched"),
    UNWATCHED("Unwatched only", "Unwatched"),
}
