package uk.co.belvalin.ui.home

/** Fixture filter options for sports browsing, each with a display label. */
enum class SportsFixtureFilter(val label: String) {
    /**
     * Each label is the text shown for its filter option.
     */
    TODAY("Today"),
    TOMORROW("Tomorrow"),
    UPCOMING("Upcoming"),
}
