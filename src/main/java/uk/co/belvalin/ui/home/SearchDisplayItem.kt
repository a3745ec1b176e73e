/*
 * Wraps live stream, movie and series results in one sealed type; each variant builds its key by
 * prefixing the item's id with its kind, so equal ids of different kinds give different keys.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamMovie
import uk.co.belvalin.data.iptv.XtreamSeries
import uk.co.belvalin.data.iptv.XtreamStream

internal sealed interface SearchDisplayItem {
    val key: String

    data class LiveTv(val stream: XtreamStream) : SearchDisplayItem {
        /**
         * For example, a stream whose id is 42 gets the key live_42.
         */
        override val key: String = "live_${stream.id}"
    }

    data class Movie(val movie: XtreamMovie) : SearchDisplayItem {
        override val key: String = "movie_${movie.id}"
    }

    data class Series(val series: XtreamSeries) : SearchDisplayItem {
        override val key: String = "series_${series.id}"
    }
}
