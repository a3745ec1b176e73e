/*
 * Lists the fixed set of graphic kinds a home card can use.
 */
package uk.co.belvalin.ui.home

internal enum class HomeCardGraphic {
    LIVE_TV,
    MOVIES,
    SERIES,
    LIBRARIES,
    COLLECTIONS,
    SERVER,
    CONTINUE_WATCHING,
}
