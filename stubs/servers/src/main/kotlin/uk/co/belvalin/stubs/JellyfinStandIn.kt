// Stand-in for a Jellyfin server: the shared MediaBrowserStandIn at the server root.
package uk.co.belvalin.stubs

class JellyfinStandIn(port: Int = 0) : MediaBrowserStandIn(port, pathPrefix = "", serverName = "Jellyfin")
