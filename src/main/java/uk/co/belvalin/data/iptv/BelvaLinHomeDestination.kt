/*
 * Lists home destinations with display names and sources, and maps saved preference names back to
 * a destination.
 */
package uk.co.belvalin.data.iptv

enum class BelvaLinHomeDestination(
    val displayName: String,
    val source: BelvaLinHomeSource,
) {
    LIVE_TV("Live TV", BelvaLinHomeSource.IPTV),
    MOVIES("Movies", BelvaLinHomeSource.IPTV),
    SERIES("Series", BelvaLinHomeSource.IPTV),
    MEDIA_SERVER_HUB("Media Server", BelvaLinHomeSource.MEDIA_SERVER);

    /**
     * The media server hub answers to three saved names; every other entry answers only to its
     * enum name.
     */
    val preferenceNames: Set<String>
        get() = if (this == MEDIA_SERVER_HUB) mediaServerPreferenceNames else setOf(name)

    companion object {
        private val mediaServerPreferenceNames = setOf(
            "MEDIA_SERVER_LIBRARIES",
            "MEDIA_SERVER_COLLECTIONS",
            "MEDIA_SERVER_HUB",
        )

        // Unknown names give null rather than throwing; for example "MEDIA_SERVER_LIBRARIES" gives
        // MEDIA_SERVER_HUB.
        fun fromSavedName(name: String): BelvaLinHomeDestination? = when {
            name in mediaServerPreferenceNames -> MEDIA_SERVER_HUB
            else -> entries.firstOrNull { it.name == name }
        }
    }
}
