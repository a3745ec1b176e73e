/*
 * Tells which backend a home destination draws from: IPTV or media server.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinHomeSource {
    IPTV,
    MEDIA_SERVER,
}
