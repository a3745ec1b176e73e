/*
 * Lists the theme choices, each with a label and a one-line description to show.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinThemePreference(
    val displayName: String,
    val description: String,
) {
    STEEL_BLUE(
        displayName = "Smoked Glass",
        description = "Neutral charcoal, translucent surfaces and soft white highlights.",
    ),
    DARK_GLASS(
        displayName = "Graphite",
        description = "Quiet charcoal with subtle silver highlights.",
    ),
    SLATE_PURPLE(
        displayName = "Violet",
        description = "Slate grey surfaces with a restrained violet accent.",
    ),
    MIDNIGHT_TEAL(
        displayName = "Deep Teal",
        description = "Slate grey surfaces with soft aqua highlights.",
    ),
    /**
     * Code refers to a theme by its constant name, while users see displayName and description, so
     * ARCTIC_BLUE appears as "Crimson" and EMERALD_NIGHT as "Glacier". Changing a label or
     * description does not change which constant is selected.
     */
    ARCTIC_BLUE(
        displayName = "Crimson",
        description = "Deep charcoal with rich crimson highlights.",
    ),
    EMERALD_NIGHT(
        displayName = "Glacier",
        description = "Slate grey surfaces with icy blue highlights.",
    ),
    ROYAL_INDIGO(
        displayName = "Volt",
        description = "Dark graphite with an electric lime accent.",
    ),
    AMBER_SMOKE(
        displayName = "Amber",
        description = "Smoky charcoal with muted amber highlights.",
    ),
}
