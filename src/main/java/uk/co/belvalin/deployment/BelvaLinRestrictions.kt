/*
 * Eight boolean flags covering settings sections, VPN profile editing and diagnostics, each
 * defaulting to true, so a bare instance limits nothing.
 */
package uk.co.belvalin.deployment

data class BelvaLinRestrictions(
    val settingsVisible: Boolean = true,
    val playbackSettings: Boolean = true,
    val liveTvSettings: Boolean = true,
    val interfaceSettings: Boolean = true,
    val iptvContentSettings: Boolean = true,
    val vpnSettings: Boolean = true,
    val vpnProfileEditing: Boolean = true,
    val diagnostics: Boolean = true,
)
