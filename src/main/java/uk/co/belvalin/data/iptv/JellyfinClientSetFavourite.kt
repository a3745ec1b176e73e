/*
 * Adds or removes an item in the user's favourites. True sends a POST with an empty body and false
 * sends a DELETE, both to the same FavoriteItems URL. A non-success code becomes an Exception
 * naming the action, and cancellation is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun JellyfinClient.setFavouriteResult(session: JellyfinSession, itemId: String, favourite: Boolean): Result<Unit> = runCatching {
    val url = buildUrl(session.serverUrl, listOf("Users", session.userId, "FavoriteItems", itemId))
        .toString()
    val builder = authenticatedRequestBuilder(session, url)
    val request = if (favourite) builder.post(ByteArray(0).toRequestBody()).build() else builder.delete().build()
    client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw Exception(jellyfinHttpMessage(if (favourite) "add favourite" else "remove favourite", response.code))
    }
}.onFailure { if (it is CancellationException) throw it }
