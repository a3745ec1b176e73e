/*
 * Catalogue sort choices, each with a full and a short label; NEWEST and OLDEST go by year, while
 * RELEASE_DATE_NEWEST goes by release date.
 */
package uk.co.belvalin.ui.home

internal enum class BelvaLinCatalogueSort(
    val displayName: String,
    val shortName: String,
) {
    DEFAULT("Default / provider order", "Default"),
    TITLE_ASC("Title A–Z", "A–Z"),
    TITLE_DESC("Title Z–A", "Z–A"),
    NEWEST("Year — newest first", "Newest"),
    RELEASE_DATE_NEWEST("Release date — newest first", "Latest"),
    OLDEST("Year — oldest first", "Oldest"),
    RATING("Rating — highest first", "Rating"),
}
