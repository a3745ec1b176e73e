/*
 * Lists the sections a user can pick as the startup screen, each with a label to show and a
 * section name, which match for every constant here.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinStartupDestination(
    val displayName: String,
    val sectionName: String,
) {
    HOME(displayName = "Home", sectionName = "Home"),
    LAST_USED(displayName = "Last Used", sectionName = "Last Used"),
    LIVE_TV(displayName = "Live TV", sectionName = "Live TV"),
    MOVIES(displayName = "Movies", sectionName = "Movies"),
    SERIES(displayName = "Series", sectionName = "Series"),
    MEDIA_SERVER(displayName = "Media Server", sectionName = "Media Server"),
}
