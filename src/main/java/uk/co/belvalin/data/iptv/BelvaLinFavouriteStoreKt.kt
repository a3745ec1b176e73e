/*
 * Creates the one preferences DataStore, named "belvalin_favourites", that BelvaLinFavouriteStore
 * uses, and copies Xtream category and stream models into the records it stores.
 */
@file:JvmName("BelvaLinFavouriteStoreKt")

package uk.co.belvalin.data.iptv

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * It is declared at top level so that every Context shares a single DataStore instance for this
 * file.
 */
internal val Context.belvaLinFavouritesDataStore by preferencesDataStore(
    name = "belvalin_favourites"
)

fun XtreamCategory.toFavouriteCategory(): FavouriteCategory {
    return FavouriteCategory(
        id = id,
        name = name
    )
}

fun XtreamStream.toFavouriteChannel(): FavouriteChannel {
    return FavouriteChannel(
        id = id,
        name = name,
        iconUrl = iconUrl,
        categoryId = categoryId,
        epgChannelId = epgChannelId,
        containerExtension = containerExtension,
        tvArchiveDays = tvArchiveDays
    )
}
