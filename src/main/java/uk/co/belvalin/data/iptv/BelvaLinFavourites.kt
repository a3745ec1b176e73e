/*
 * Holds favourite categories and channels; each check scans the stored list for an entry whose id
 * matches the given one.
 */
package uk.co.belvalin.data.iptv

data class BelvaLinFavourites(
    val categories: List<FavouriteCategory> = emptyList(),
    val channels: List<FavouriteChannel> = emptyList(),
) {
    fun isCategoryFavourite(categoryId: String): Boolean =
        categories.any { it.id == categoryId }

    fun isChannelFavourite(streamId: String): Boolean =
        channels.any { it.id == streamId }
}
