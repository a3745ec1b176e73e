package uk.co.belvalin.data.iptv

/** Placement group of a home shortcut. */
enum class BelvaLinHomeShortcutGroup {
    /**
     * Each shortcut belongs to exactly one of these groups.
     */
    TOP_RIGHT,
    BOTTOM_RIGHT,
}
