/*
 * Orders channel matches alphabetically by stream name, ignoring case by lowercasing both names
 * with UK locale rules.
 */
package uk.co.belvalin.data.sports

import java.util.Locale
import kotlin.comparisons.compareValues

class DirectStreamNameComparator : Comparator<SportsChannelResolver.ChannelMatch> {
    /**
     * Names that match after lowercasing compare as zero.
     */
    override fun compare(
        a: SportsChannelResolver.ChannelMatch,
        b: SportsChannelResolver.ChannelMatch
    ): Int = compareValues(a.stream.name.lowercase(Locale.UK), b.stream.name.lowercase(Locale.UK))
}
