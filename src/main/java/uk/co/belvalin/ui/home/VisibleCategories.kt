/*
 * Returns the group's streams in group order, dropping ids missing from the catalogue and streams
 * whose category is hidden; a null group gives an empty list.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.XtreamStream

internal fun visibleCategories(
    catalogue: List<XtreamStream>,
    group: BelvaLinChannelGroup?,
    categoryPreferencesState: MutableState<BelvaLinIptvCategoryPreferences>,
): List<XtreamStream> {
    // If catalogue ids repeat, the last stream with that id wins.
    val catalogueById = catalogue.associateBy { it.id }
    return (group?.channelIds.orEmpty()).mapNotNull(catalogueById::get)
        .filterNot { it.categoryId in categoryPreferencesState.value.hiddenIds }
}
