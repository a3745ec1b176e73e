/*
 * Binds one favourite category to its open callback; invoking it, with no arguments, passes that
 * category on.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.FavouriteCategory

internal class FavouriteCategoryOpen(
	private val onOpenLiveCategory: (FavouriteCategory) -> Unit,
	private val category: FavouriteCategory,
) : () -> Unit {
	override fun invoke() {
		onOpenLiveCategory(category)
	}
}
