/*
 * Maps a playback position to a tile on paged sprite sheets of columns × rows, but only for a grid
 * that passes its range checks.
 */
package uk.co.belvalin.data.iptv

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

data class BelvaLinTrickplayGrid(
    val width: Int,
    val height: Int,
    val columns: Int,
    val rows: Int,
    val count: Int,
    val intervalMs: Long
) {
    val valid get() = width in 16..1280 && height in 16..720 && columns in 1..20 && rows in 1..20 && count in 1..1_000_000 && intervalMs in 100L..3_600_000L
    fun tileAt(positionMs: Long): BelvaLinSeekTile? {
        if (!valid) return null
        // Clamps to the last tile, so interval 10_000, count 50 and position 125_000 give index
        // 12.
        val index = (positionMs.coerceAtLeast(0) / intervalMs).coerceAtMost(count - 1L).toInt()
        val inPage = index % (columns * rows)
        // With 5×2 pages, index 12 gives page 1, column 2, row 0 and start 120_000 ms.
        return BelvaLinSeekTile(index / (columns * rows), inPage % columns, inPage / columns, index * intervalMs)
    }
}
