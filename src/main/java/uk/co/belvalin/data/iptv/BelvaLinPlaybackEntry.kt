/*
 * Stores one item's saved playback position and derives from it a progress fraction and an
 * XtreamMovie.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinPlaybackEntry(
    val type: String,
    val itemId: String,
    val title: String,
    val posterUrl: String?,
    val categoryId: String?,
    val containerExtension: String?,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAtMs: Long,
) {
    /**
     * Non-positive duration gives 0; 30000 of 120000 ms gives 0.25, clamped to 0..1.
     */
    val progressFraction: Float
        get() = if (durationMs <= 0) 0f else (positionMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /**
     * A null categoryId becomes an empty string; the last two arguments are always null.
     */
    fun toXtreamMovie(): XtreamMovie = XtreamMovie(
        itemId,
        title,
        posterUrl,
        categoryId.orEmpty(),
        containerExtension,
        null,
        null,
    )
}
