/*
 * Binds one category to the selection callback as a no-argument action that passes it unchanged.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamCategory

internal class LiveTvCategoryChoose(
	private val selectLiveTvCategory: (XtreamCategory) -> Unit,
	private val category: XtreamCategory,
) : () -> Unit {
	override fun invoke() {
		selectLiveTvCategory(category)
	}
}
