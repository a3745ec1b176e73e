/*
 * URL tied to a position in ms; the grid fields default to a single cell.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinSeekFrame(
    val url: String,
    val positionMs: Long,
    val column: Int = 0,
    val row: Int = 0,
    val columns: Int = 1,
    val rows: Int = 1,
    val chapter: Boolean = false,
)
