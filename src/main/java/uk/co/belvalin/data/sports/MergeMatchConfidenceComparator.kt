/*
 * Orders merged channel matches by confidence, highest first.
 */
package uk.co.belvalin.data.sports

import kotlin.comparisons.compareValues

class MergeMatchConfidenceComparator : Comparator<SportsChannelResolver.ChannelMatch> {
    /**
     * Arguments are swapped, so 9 against 4 yields a negative value and a leads.
     */
    override fun compare(
        a: SportsChannelResolver.ChannelMatch,
        b: SportsChannelResolver.ChannelMatch
    ): Int = compareValues(b.confidence, a.confidence)
}
