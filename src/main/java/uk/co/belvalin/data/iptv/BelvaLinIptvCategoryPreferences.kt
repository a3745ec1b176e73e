/*
 * Holds hidden, pinned and ordered category ids, each empty by default.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinIptvCategoryPreferences(
    val hiddenIds: Set<String> = emptySet(),
    val pinnedIds: Set<String> = emptySet(),
    val orderedIds: List<String> = emptyList(),
)
