/*
 * Marks or unmarks an item as a favourite by forwarding to the provider, whose Result is returned
 * unchanged.
 */
package uk.co.belvalin.data.iptv

import kotlin.Result

internal suspend fun setFavourite(
    provider: MediaServerProvider,
    session: MediaServerSession,
    itemId: String,
    favourite: Boolean,
): Result<Unit> = provider.setFavourite(session, itemId, favourite)
