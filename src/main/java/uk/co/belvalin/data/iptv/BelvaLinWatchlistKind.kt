package uk.co.belvalin.data.iptv

/**
 * Watchlist item kinds; isSeries and isIptv each match exactly two of the five values.
 */
enum class BelvaLinWatchlistKind {
    IPTV_MOVIE,
    IPTV_SERIES,
    SERVER_MOVIE,
    SERVER_SERIES,
    SERVER_VIDEO;

    val isSeries: Boolean get() = this == IPTV_SERIES || this == SERVER_SERIES
    val isIptv: Boolean get() = this == IPTV_MOVIE || this == IPTV_SERIES
}
