/*
 * Signs a user in to a Jellyfin server with a username and password and turns the reply into a
 * JellyfinSession. The server address is normalised and checked first, then the credentials are
 * POSTed as JSON with an authorization header that carries the device id but no token. A
 * non-success status becomes a readable failure message. A success must include both an access
 * token and a user id. Every exception except cancellation is returned as Result.failure instead
 * of being thrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun authenticateRequest(serverUrl: String, username: String, password: String, deviceId: String): Result<JellyfinSession> = try {
    val normalizedServer = JellyfinClient.normaliseServerUrl(serverUrl)
    // Runs on the normalised address before any credentials are sent, so anything it throws ends
    // up as a failure through the catch below.
    JellyfinClient.checkServer(normalizedServer)
    val body = JSONObject()
        .put("Username", username.trim())
        .put("Pw", password)
        .toString()
        .toRequestBody(JellyfinClient.jsonMediaType)
    val request = Request.Builder()
        .url("$normalizedServer/Users/AuthenticateByName")
        .header("Accept", "application/json")
        .header("Authorization", JellyfinClient.buildAuthorizationHeader(deviceId = deviceId, accessToken = null))
        .post(body)
        .build()

    JellyfinClient.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            // 400, 401 and 403 are all reported as rejected credentials, and 404 as the wrong
            // address. Any other status, for example 500, gives "Jellyfin returned HTTP 500."
            val message = when (response.code) {
                400, 401, 403 -> "The Jellyfin username or password was not accepted."
                404 -> "BelvaLin could not find the Jellyfin login service at this address."
                else -> "Jellyfin returned HTTP ${response.code}."
            }
            // return@use leaves only the use block, so the response is still closed and this
            // Result becomes the function's value.
            return@use Result.failure(Exception(message))
        }

        val root = JSONObject(response.body.string())
        // optString returns an empty string for a missing key, so an absent token is caught by the
        // blank check below.
        val accessToken = root.optString("AccessToken").trim()
        val serverId = JellyfinClient.cleanString(root.optString("ServerId"))
        val user = root.optJSONObject("User")
        val userId = user?.optString("Id")?.trim().orEmpty()
        // Falls back to the entered username when the server reports no display name.
        val name = user?.optString("Name")?.trim().orEmpty().ifBlank { username.trim() }
        // A reply without a User object leaves userId empty, so it fails here even if a token came
        // back.
        if (accessToken.isBlank() || userId.isBlank()) {
            Result.failure(Exception("Jellyfin authenticated but did not return a usable access token."))
        } else {
            Result.success(
                JellyfinSession(
                    serverUrl = normalizedServer,
                    userId = userId,
                    userName = name,
                    accessToken = accessToken,
                    deviceId = deviceId,
                    serverId = serverId
                )
            )
        }
    }
} catch (e: Exception) {
    // Cancellation is rethrown so that coroutine cancellation still propagates.
    if (e is CancellationException) throw e
    Result.failure(e)
}
