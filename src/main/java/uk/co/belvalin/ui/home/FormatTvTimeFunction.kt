/*
 * Wraps formatTvTime as a reusable function object that maps a Long to a String.
 */
package uk.co.belvalin.ui.home

private object FormatTvTimeFunction : (Long) -> String {
    override fun invoke(value: Long): String = formatTvTime(value)
}
