package uk.co.belvalin.data.iptv

/**
 * Resolves seek-preview frames for a position, in one of the two shapes we can get them:
 *
 *  - [Trickplay] — a trickplay grid: find the tile covering the position.
 *  - [Chapters] — the nearest chapter image at or before the position.
 *
 * Pure data and pure lookup: the frame URLs are produced by the caller's `url` function.
 */
interface BelvaLinSeekPreviewSource {

    /** The frame to show while scrubbing at [positionMs], or null when this source has none there. */
    fun frameAt(positionMs: Long): BelvaLinSeekFrame?

    /**
     * [grid] is pre-parsed; [url] turns a sheet index into the URL of that sprite sheet.
     */
    class Trickplay(
        private val grid: BelvaLinTrickplayGrid,
        private val url: (sheet: Int) -> String,
    ) : BelvaLinSeekPreviewSource {

        // Delegates the position-to-tile mapping to the grid; a null tile means the grid has no
        // cell for this position, so no frame is shown.
        override fun frameAt(positionMs: Long): BelvaLinSeekFrame? {
            val tile = grid.tileAt(positionMs) ?: return null
            // Carries the grid's columns and rows so the renderer can crop one cell out of the
            // sheet.
            return BelvaLinSeekFrame(
                url = url(tile.sheet),
                positionMs = tile.positionMs,
                column = tile.column,
                row = tile.row,
                columns = grid.columns,
                rows = grid.rows,
            )
        }
    }

    /**
     * Chapters with negative positions are dropped, and a position before the first chapter yields
     * null.
     */
    class Chapters(frames: List<BelvaLinSeekFrame>) : BelvaLinSeekPreviewSource {

        // The latest frame at or before the position. Sorted here so callers hand over chapters in any order.
        private val frames = frames.filter { it.positionMs >= 0 }.sortedBy { it.positionMs }

        /**
         * Linear scan from the end over sorted frames; equal positions resolve to the later frame
         * in stable sort order.
         */
        override fun frameAt(positionMs: Long): BelvaLinSeekFrame? =
            frames.lastOrNull { it.positionMs <= positionMs }
    }
}
