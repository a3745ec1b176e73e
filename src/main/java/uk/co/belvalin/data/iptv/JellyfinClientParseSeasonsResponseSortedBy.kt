/*
 * Orders seasons ascending by indexNumber; compareValues places null before any value.
 */
package uk.co.belvalin.data.iptv

import kotlin.comparisons.compareValues

private class JellyfinClientParseSeasonsResponseSortedBy : Comparator<JellyfinSeason> {
    override fun compare(a: JellyfinSeason, b: JellyfinSeason): Int = compareValues(a.indexNumber, b.indexNumber)
}
