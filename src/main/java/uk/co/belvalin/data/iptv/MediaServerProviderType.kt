/*
 * Lists the supported media server kinds, each with a human-readable display name.
 */
package uk.co.belvalin.data.iptv

enum class MediaServerProviderType(val displayName: String) {
    JELLYFIN("Jellyfin"),
    EMBY("Emby"),
    PLEX("Plex")
}
