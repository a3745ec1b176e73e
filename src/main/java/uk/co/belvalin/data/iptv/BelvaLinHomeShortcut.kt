/*
 * Defines the home shortcuts, each with a label and a placement group; seven sit top right and two
 * bottom right.
 */
package uk.co.belvalin.data.iptv

/** Home shortcuts with their display names and placement group. */
enum class BelvaLinHomeShortcut(
    val displayName: String,
    val group: BelvaLinHomeShortcutGroup,
) {
    DISCOVERY("For you", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    RECORDINGS("Recordings", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    WATCHLIST("Watchlist", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    FAVOURITES("Favourites", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    MULTIVIEW("MultiView", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    /**
     * The label here differs from the constant name, so display code needs displayName rather than
     * name.
     */
    SPORTS("Football", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    SEARCH("Search", BelvaLinHomeShortcutGroup.TOP_RIGHT),
    ACCOUNTS("Accounts", BelvaLinHomeShortcutGroup.BOTTOM_RIGHT),
    VPN("VPN", BelvaLinHomeShortcutGroup.BOTTOM_RIGHT);
}
