package uk.co.belvalin.data.iptv

/**
 * A favourite Live TV channel. Stored as a flat snapshot of the channel's fields,
 * decoupled from [XtreamStream].
 */
data class FavouriteChannel(
    val id: String,
    val name: String,
    val iconUrl: String?,
    val categoryId: String,
    val epgChannelId: String?,
    val containerExtension: String?,
    /** Catch-up archive length in days; -1 when unknown. */
    val tvArchiveDays: Int = -1,
) {
    /**
     * Rebuilds a stream from the snapshot so favourites can reuse stream-based code; the -1
     * unknown archive length passes through unchanged.
     */
    fun toXtreamStream(): XtreamStream = XtreamStream(
        id = id,
        name = name,
        iconUrl = iconUrl,
        categoryId = categoryId,
        epgChannelId = epgChannelId,
        containerExtension = containerExtension,
        tvArchiveDays = tvArchiveDays,
    )
}
