/*
 * Merges a stored layout into the provider's category list. Saved order comes first, then unsaved
 * categories in provider order. Pinned categories move to the front in that merged order, and
 * hidden ones are dropped unless includeHidden is true.
 */
@file:JvmName("BelvaLinIptvCategoryStoreKt")

package uk.co.belvalin.data.iptv

fun applyBelvaLinIptvCategoryPreferences(
    categories: List<XtreamCategory>,
    preferences: BelvaLinIptvCategoryPreferences,
    additionalPinnedIds: Set<String> = emptySet(),
    includeHidden: Boolean = false,
): List<XtreamCategory> {
    if (categories.isEmpty()) return emptyList()

    val byId = categories.associateBy { category -> category.id }
    // Example: categories [a, b, c], saved order [c, x, a], pinned {a} and hidden {b}. The merged
    // order is c, a, b, pinning gives a, c, b, and the result is a, c. The saved id x is ignored.
    val orderedIds = buildList {
        preferences.orderedIds.forEach { categoryId ->
            if (categoryId in byId && categoryId !in this) add(categoryId)
        }
        categories.forEach { category ->
            if (category.id !in this) add(category.id)
        }
    }
    // additionalPinnedIds pin categories for this call only and are never stored.
    val pinnedIds = preferences.pinnedIds + additionalPinnedIds
    val ordered = orderedIds.mapNotNull(byId::get)
    val pinned = ordered.filter { category -> category.id in pinnedIds }
    val unpinned = ordered.filter { category -> category.id !in pinnedIds }
    return (pinned + unpinned).filter { category ->
        includeHidden || category.id !in preferences.hiddenIds
    }
}
