/*
 * Does the same as LiveTvGroupCategoryPick: the action selects a category built from the bound
 * group.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.XtreamCategory

internal class LiveTvGroupCategorySelect(
	private val selectLiveTvCategory: (XtreamCategory) -> Unit,
	private val group: BelvaLinChannelGroup,
) : () -> Unit {
	override fun invoke() {
		// Only the id and name carry into the category.
		selectLiveTvCategory(XtreamCategory(group.id, group.name))
	}
}
