// Starts every stand-in server on its port of this machine and prints its address, until stopped.
package uk.co.belvalin.stubs

fun main() {
    val servers: List<Pair<String, StandInServer>> = listOf(
        "Xtream" to XtreamStandIn(8081),
        "Pairing" to PairingStandIn(8099),
        "Sports" to SportsStandIn(8100),
    )
    servers.forEach { (name, server) -> println("$name stand-in: ${server.start().url}") }
    Thread.currentThread().join()
}
