package uk.co.belvalin.data.iptv

/**
 * Coarse kind of a Jellyfin item. The full set of Jellyfin BaseItemKinds
 * is much larger; this collapses them to four kinds.
 */
enum class JellyfinMediaKind { MOVIE, SERIES, VIDEO, OTHER }
