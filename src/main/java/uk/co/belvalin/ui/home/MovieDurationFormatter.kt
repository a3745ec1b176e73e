/*
 * Formats a movie length as h:mm:ss, or as m:ss under an hour, and returns an empty string for
 * zero or less; 3725000 gives 1:02:05.
 */
package uk.co.belvalin.ui.home

private fun formatMovieDuration(ms: Long): String {
    if (ms <= 0) return ""
    val totalSec = (ms / 1000).toInt()
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    return if (h > 0) {
        "$h:${m.toString().padStart(2, '0')}:${s.toString().padStart(2, '0')}"
    } else {
        "$m:${s.toString().padStart(2, '0')}"
    }
}
