// Stand-in for an Emby server: the shared MediaBrowserStandIn under Emby's /emby path prefix.
package uk.co.belvalin.stubs

class EmbyStandIn(port: Int = 0) : MediaBrowserStandIn(port, pathPrefix = "/emby", serverName = "Emby")
