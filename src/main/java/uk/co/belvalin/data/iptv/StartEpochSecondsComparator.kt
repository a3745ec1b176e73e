/*
 * Orders programmes by start time in epoch seconds, earliest first.
 */
package uk.co.belvalin.data.iptv

class StartEpochSecondsComparator<T> : kotlin.Comparator<T> {
	/**
	 * Both arguments are cast to XtreamEpgProgramme, so any other T throws.
	 */
	override fun compare(a: T, b: T): Int = kotlin.comparisons.compareValues((a as XtreamEpgProgramme).startEpochSeconds, (b as XtreamEpgProgramme).startEpochSeconds)
}
