/*
 * Formats milliseconds as minutes:seconds and clamps negatives to zero, so 125000 gives 2:05.
 */
package uk.co.belvalin.ui.home

private fun formatMediaServerPlayerTime(ms: Long): String {
  val s = if (ms < 0L) 0 else (ms / 1000).toInt()
  val m = s / 60
  val sec = s % 60
  return "$m:${sec.toString().padStart(2, '0')}"
}
