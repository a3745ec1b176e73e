/*
 * Holds feature switches, all on by default, that gate home destinations and decide whether an
 * IPTV source is needed.
 */
package uk.co.belvalin.deployment

import uk.co.belvalin.data.iptv.BelvaLinHomeDestination

data class BelvaLinFeatures(
    val liveTv: Boolean = true,
    val movies: Boolean = true,
    val series: Boolean = true,
    val mediaServer: Boolean = true,
    val search: Boolean = true,
    val favourites: Boolean = true,
    val vpn: Boolean = true,
    val timeshift: Boolean = true,
    val accountManagement: Boolean = true
) {
    /**
     * True if any of live TV, movies or series is on; for example, with only series on it is still
     * true.
     */
    val iptvSourceEnabled: Boolean get() = liveTv || movies || series

    /**
     * The when has no else branch, so adding a destination forces a new branch here.
     */
    fun allows(destination: BelvaLinHomeDestination): Boolean = when (destination) {
        BelvaLinHomeDestination.LIVE_TV -> liveTv
        BelvaLinHomeDestination.MOVIES -> movies
        BelvaLinHomeDestination.SERIES -> series
        BelvaLinHomeDestination.MEDIA_SERVER_HUB -> mediaServer
    }
}
