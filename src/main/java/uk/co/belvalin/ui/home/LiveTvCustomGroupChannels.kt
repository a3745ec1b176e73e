/*
 * Builds the channel list for one custom group from the full catalogue, keeping the group's own
 * order and leaving out channels whose category is hidden in the current preferences.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.XtreamStream

internal class LiveTvCustomGroupChannels(
    private val catalogue: List<XtreamStream>,
    private val customGroup: BelvaLinChannelGroup,
    private val categoryPreferences: MutableState<BelvaLinIptvCategoryPreferences>
) {
    operator fun invoke(): List<XtreamStream> {
        // Where catalogue ids repeat, the last stream with that id wins.
        val byId = catalogue.associateBy { it.id }
        // Example: ids [5, 2, 9] against a catalogue holding 2 and 5 give [5, 2]; 9 is dropped,
        // then the hidden-category filter applies.
        return customGroup.channelIds.mapNotNull { byId[it] }
            .filter { it.categoryId !in categoryPreferences.value.hiddenIds }
    }
}
