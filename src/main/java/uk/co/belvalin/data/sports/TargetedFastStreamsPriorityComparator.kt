/*
 * Ranks streams for the targeted fast pass by sports discovery priority, highest first. The
 * priority uses each stream's category name and the home and away alias sets.
 */
package uk.co.belvalin.data.sports

import uk.co.belvalin.data.iptv.XtreamStream
import kotlin.comparisons.compareValues

class TargetedFastStreamsPriorityComparator(
    private val categoryNamesById: Map<String, String>,
    private val homeAliases: Set<String>,
    private val awayAliases: Set<String>
) : Comparator<XtreamStream> {
    /**
     * b's priority is passed first, so a stream scoring 5 sorts ahead of one scoring 2. An unknown
     * category id gives an empty category name.
     */
    override fun compare(a: XtreamStream, b: XtreamStream): Int =
        compareValues(
            SportsChannelResolver.sportsDiscoveryPriority(
                b,
                categoryNamesById[b.categoryId].orEmpty(),
                homeAliases,
                awayAliases
            ),
            SportsChannelResolver.sportsDiscoveryPriority(
                a,
                categoryNamesById[a.categoryId].orEmpty(),
                homeAliases,
                awayAliases
            )
        )
}
