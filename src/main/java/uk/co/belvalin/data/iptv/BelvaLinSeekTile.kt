package uk.co.belvalin.data.iptv

/**
 * Where one trickplay cell sits.
 *
 * [sheet] indexes the sprite sheet holding the cell; [column] and [row] locate the cell within it.
 */
data class BelvaLinSeekTile(
    val sheet: Int,
    val column: Int,
    val row: Int,
    val positionMs: Long,
)
