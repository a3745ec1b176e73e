/*
 * Pairs a built-in avatar's id and display name with the theme preference it carries.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinThemePreference

internal data class BelvaLinBuiltInAvatarOption(
    val id: String,
    val displayName: String,
    val theme: BelvaLinThemePreference,
)
