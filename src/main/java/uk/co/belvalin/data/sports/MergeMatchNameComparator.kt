/*
 * Sorts merged channel matches with a supplied comparator first, then breaks ties by
 * case-insensitive stream name.
 */
package uk.co.belvalin.data.sports

import java.util.Locale
import kotlin.comparisons.compareValues

class MergeMatchNameComparator(
    private val thisThenBy: Comparator<SportsChannelResolver.ChannelMatch>
) : Comparator<SportsChannelResolver.ChannelMatch> {
    override fun compare(
        a: SportsChannelResolver.ChannelMatch,
        b: SportsChannelResolver.ChannelMatch
    ): Int {
        // A non-zero result from the wrapped comparator is returned unchanged.
        val first = thisThenBy.compare(a, b)
        if (first != 0) return first
        // Reached only on a tie. It compares names lowercased with UK locale rules.
        return compareValues(a.stream.name.lowercase(Locale.UK), b.stream.name.lowercase(Locale.UK))
    }
}
