/*
 * Ranks Xtream streams by sports discovery priority, highest first. The priority comes from
 * SportsChannelResolver.sportsDiscoveryPriority, which takes the stream, its category name and the
 * home and away alias sets.
 */
package uk.co.belvalin.data.sports

import uk.co.belvalin.data.iptv.XtreamStream
import kotlin.comparisons.compareValues

class DiscoveryPriorityComparator(
    private val categoryNamesById: Map<String, String>,
    private val discoveryHomeAliases: Set<String>,
    private val discoveryAwayAliases: Set<String>
) : Comparator<XtreamStream> {
    /**
     * Passing b's priority before a's gives descending order. For example, if a scores 5 and b
     * scores 2, compareValues(2, 5) is negative, so a sorts first. A category id missing from the
     * map gives an empty category name.
     */
    override fun compare(a: XtreamStream, b: XtreamStream): Int =
        compareValues(
            SportsChannelResolver.sportsDiscoveryPriority(
                b,
                categoryNamesById[b.categoryId].orEmpty(),
                discoveryHomeAliases,
                discoveryAwayAliases
            ),
            SportsChannelResolver.sportsDiscoveryPriority(
                a,
                categoryNamesById[a.categoryId].orEmpty(),
                discoveryHomeAliases,
                discoveryAwayAliases
            )
        )
}
