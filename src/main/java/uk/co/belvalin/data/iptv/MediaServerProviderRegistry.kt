/*
 * Resolves the provider implementation for a provider type, or for a session's provider.
 */
package uk.co.belvalin.data.iptv

object MediaServerProviderRegistry {
    /**
     * This when expression must cover every enum constant, so each new type needs a mapping here.
     */
    fun providerFor(type: MediaServerProviderType): MediaServerProvider = when (type) {
        MediaServerProviderType.JELLYFIN -> JellyfinMediaServerProvider
        MediaServerProviderType.EMBY -> EmbyMediaServerProvider
        MediaServerProviderType.PLEX -> PlexMediaServerProvider
    }

    fun providerFor(session: MediaServerSession): MediaServerProvider = providerFor(session.provider)
}
