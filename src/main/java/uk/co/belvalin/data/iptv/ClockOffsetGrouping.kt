/*
 * Groups clock offsets by their own value, so each distinct offset forms one group.
 */
package uk.co.belvalin.data.iptv

private class ClockOffsetGrouping(private val source: Iterable<Long>) : Grouping<Long, Long> {
    override fun keyOf(element: Long): Long = element

    override fun sourceIterator(): Iterator<Long> = source.iterator()
}
