/*
 * Enumerates the distinct settings pages; ROOT is declared first, at ordinal zero.
 */
package uk.co.belvalin.ui.home

enum class BelvaLinSettingsPage {
    ROOT,
    PLAYBACK,
    LIVE_TV,
    IPTV_CONTENT,
    IPTV_CATEGORIES,
    INTERFACE,
    PROFILES,
    HOME_SHORTCUTS,
    VPN,
    DIAGNOSTICS,
    ABOUT
}
