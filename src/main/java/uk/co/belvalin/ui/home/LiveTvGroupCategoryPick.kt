/*
 * Turns a channel group into a no-argument action that selects it as a category.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.XtreamCategory

internal class LiveTvGroupCategoryPick(
	private val selectLiveTvCategory: (XtreamCategory) -> Unit,
	private val group: BelvaLinChannelGroup,
) : () -> Unit {
	override fun invoke() {
		// Builds the category from only the group's id and name.
		selectLiveTvCategory(XtreamCategory(group.id, group.name))
	}
}
