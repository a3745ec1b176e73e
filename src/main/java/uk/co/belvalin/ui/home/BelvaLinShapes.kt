/*
 * Holds shared rounded-corner shapes, ranked from the 16dp panel down to the 6dp compact radius.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object BelvaLinShapes {
    val panel = RoundedCornerShape(16.dp)
    val card = RoundedCornerShape(10.dp)
    val compact = RoundedCornerShape(6.dp)
    /**
     * 50 is a percentage: each corner rounds by half the shorter side, giving capsule ends.
     */
    val pill = RoundedCornerShape(50)
}
