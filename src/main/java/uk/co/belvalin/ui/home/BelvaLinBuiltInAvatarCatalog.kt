/*
 * Resolves stored avatar ids to a fixed list of eight built-in options, each tied to a theme
 * preference. Old ids are first translated through an alias table. Anything still unknown becomes
 * "steel_blue", so optionFor always yields a listed option.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinThemePreference

internal object BelvaLinBuiltInAvatarCatalog {
    /**
     * Order matters: ids follows it, and optionFor falls back to the first entry.
     */
    val options: List<BelvaLinBuiltInAvatarOption> = listOf(
        BelvaLinBuiltInAvatarOption("steel_blue", "Steel Blue", BelvaLinThemePreference.STEEL_BLUE),
        BelvaLinBuiltInAvatarOption("dark_glass", "Dark Glass", BelvaLinThemePreference.DARK_GLASS),
        BelvaLinBuiltInAvatarOption("slate_purple", "Slate Purple", BelvaLinThemePreference.SLATE_PURPLE),
        BelvaLinBuiltInAvatarOption("midnight_teal", "Midnight Teal", BelvaLinThemePreference.MIDNIGHT_TEAL),
        BelvaLinBuiltInAvatarOption("crimson_glass", "Crimson Glass", BelvaLinThemePreference.ARCTIC_BLUE),
        BelvaLinBuiltInAvatarOption("frost_glass", "Frost Glass", BelvaLinThemePreference.EMERALD_NIGHT),
        BelvaLinBuiltInAvatarOption("volt_lime", "Volt Lime", BelvaLinThemePreference.ROYAL_INDIGO),
        BelvaLinBuiltInAvatarOption("amber_smoke", "Amber Smoke", BelvaLinThemePreference.AMBER_SMOKE),
    )

    val ids: List<String> = options.map { it.id }

    /**
     * Several old ids share one target, and every target is a current id, so an alias never needs
     * a second lookup.
     */
    private val legacyAliases: Map<String, String> = mapOf(
        "ocean" to "steel_blue",
        "nebula" to "slate_purple",
        "pulse" to "frost_glass",
        "ember" to "crimson_glass",
        "aurora" to "midnight_teal",
        "orbit" to "slate_purple",
        "prism" to "slate_purple",
        "mint" to "midnight_teal",
        "lunar" to "dark_glass",
        "sunset" to "amber_smoke",
        "arcade" to "frost_glass",
        "cinema" to "crimson_glass",
        "signal" to "steel_blue",
        "wave" to "midnight_teal",
        "nova" to "amber_smoke",
        "midnight" to "dark_glass",
    )

    /**
     * Lookup is exact and case-sensitive: "ocean" gives "steel_blue", "volt_lime" passes
     * unchanged, and "Ocean" or "foo" fall back to "steel_blue".
     */
    fun normaliseId(id: String): String {
        val migrated = legacyAliases[id] ?: id
        return migrated.takeIf { selected -> options.any { it.id == selected } } ?: "steel_blue"
    }

    fun optionFor(id: String): BelvaLinBuiltInAvatarOption {
        val validId = normaliseId(id)
        // normaliseId already returns a listed id, so the first-option fallback is only a guard.
        return options.firstOrNull { it.id == validId } ?: options.first()
    }
}
