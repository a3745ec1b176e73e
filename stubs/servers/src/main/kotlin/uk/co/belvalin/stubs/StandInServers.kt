// Starts every stand-in server on its port of this machine and prints its address, until stopped.
package uk.co.belvalin.stubs

fun main() {
    val plex = PlexStandIn(32400)
    val servers: List<Pair<String, StandInServer>> = listOf(
        "Xtream" to XtreamStandIn(8081),
        "Pairing" to PairingStandIn(8099),
        "Emby" to EmbyStandIn(8096),
        "Jellyfin" to JellyfinStandIn(8097),
        "Plex" to plex,
        "plex.tv" to PlexTvStandIn(8098) { plex.url },
        "Sports" to SportsStandIn(8100),
    )
    servers.forEach { (name, server) -> println("$name stand-in: ${server.start().url}") }
    Thread.currentThread().join()
}
