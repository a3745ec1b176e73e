/*
 * Logs a user into an Emby server with a name and password and turns the reply into a
 * MediaServerSession. The server address is normalised and checked first. A JSON body is then
 * POSTed on the IO dispatcher. An HTTP error, an empty body, or a reply without an access token or
 * user id each becomes a Result.failure with a readable message. Any other exception is also
 * returned as a failure, except cancellation, which is rethrown.
 */
package uk.co.belvalin.data.iptv

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Authenticates with an Emby server using a username & password.
 * POST /Users/AuthenticateByName returns an AccessToken + User Id that make up the session. */
suspend fun EmbyMediaServerProvider.authenticateByName(
    serverUrl: String,
    username: String,
    password: String,
    deviceId: String,
): Result<MediaServerSession> = withContext(Dispatchers.IO) {
    try {
        val cleanServer = normaliseServerUrl(serverUrl)
        checkServer(cleanServer)
        val payload = JSONObject()
            .put("Username", username.trim())
            // The password is sent exactly as entered, without trimming.
            .put("Pw", password)
            .toString()
            .toRequestBody(jsonMediaType)

        // No session exists yet before this call, so only the device id is passed when building
        // the authorization header, and its other two arguments are null.
        val request = Request.Builder()
            .url("${apiBase(cleanServer)}/Users/AuthenticateByName")
            .header("Accept", "application/json")
            .header("X-Emby-Authorization", buildAuthorizationHeader(deviceId, null, null))
            .post(payload)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // All credential rejections share one message. For example, a 401 gives the
                // username-or-password text rather than the raw code.
                val message = when (response.code) {
                    400, 401, 403 -> "The Emby username or password was not accepted."
                    404 -> "BelvaLin could not find the Emby login service at this address."
                    else -> "Emby returned HTTP ${response.code}."
                }
                return@withContext Result.failure(Exception(message))
            }

            val body = response.body.string()
            if (body.isBlank()) return@withContext Result.failure(Exception("Emby authenticated but returned an empty response."))

            val json = JSONObject(body)
            val accessToken = cleanString(json.optString("AccessToken"))
            val serverId = cleanString(json.optString("ServerId"))
            val user = json.optJSONObject("User")
            val userId = cleanString(user?.optString("Id"))
            // If the reply has no usable user name, the trimmed name the user typed is kept
            // instead.
            val userName = cleanString(user?.optString("Name")) ?: username.trim()

            // The token and user id are required. A missing serverId is allowed and is stored as
            // null.
            if (accessToken.isNullOrBlank() || userId.isNullOrBlank()) {
                return@withContext Result.failure(Exception("Emby authenticated but did not return a usable access token."))
            }

            Result.success(MediaServerSession(
                provider = MediaServerProviderType.EMBY,
                serverUrl = cleanServer,
                userId = userId,
                userName = userName,
                accessToken = accessToken,
                deviceId = deviceId,
                serverId = serverId,
            ))
        }
    } catch (ce: CancellationException) { throw ce } catch (e: Exception) {
        Result.failure(e)
    }
}
