package uk.co.belvalin.ui.home

/**
 * Three favourite sections: live TV, movies and series.
 */
enum class FavouriteSection {
    LIVE_TV,
    MOVIES,
    SERIES
}
