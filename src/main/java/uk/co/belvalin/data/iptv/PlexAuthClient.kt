/*
 * Signs a device into a Plex account with a short link code, then turns the account token into a
 * session for one of the account's servers. createLinkPin gets a PIN from plex.tv, and the user
 * enters its code at LINK_URL. checkLinkPin is then polled with that PIN until it returns an
 * account token. discoverServers lists the account's server resources and probes their connections
 * to choose a URL, and createSession or createSessionForServer checks that server again, reads the
 * account profile and builds a MediaServerSession. All calls share one OkHttp client, and the
 * public ones run on the IO dispatcher and return failures as Result values instead of throwing.
 */
package uk.co.belvalin.data.iptv

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Browser/device-link based Plex authentication.
 *
 * Plex account auth stays on plex.tv, then the account token is used to list and
 * authorize the user's Plex servers.
 */
object PlexAuthClient {

    // belvalin.plextv.url points the sign-in at another address (a stand-in on this machine).
    private val PLEX_TV_BASE: String get() = System.getProperty("belvalin.plextv.url") ?: "https://plex.tv"
    /**
     * Fixed to plex.tv and not to PLEX_TV_BASE, so the page shown to the user stays the same when
     * the API address is overridden.
     */
    const val LINK_URL = "https://plex.tv/link"
    private const val PRODUCT_NAME = "BelvaLin"

    /**
     * Used by every request here, including each connection probe in discoverServers, so one
     * unreachable candidate can hold discovery for up to the connect plus read timeouts.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .writeTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Sends the client identifier both as form fields and as headers; if the reply lacks a
     * positive id or a non-blank code, the thrown IOException ends up as a failed Result.
     */
    suspend fun createLinkPin(clientIdentifier: String): Result<PlexLinkPin> = withContext(Dispatchers.IO) {
        runCatching {
            val form = FormBody.Builder()
                .add("strong", "false")
                .add("X-Plex-Product", PRODUCT_NAME)
                .add("X-Plex-Version", "")
                .add("X-Plex-Client-Identifier", clientIdentifier)
                .build()

            val request = Request.Builder()
                .url("$PLEX_TV_BASE/api/v2/pins")
                .header("Accept", "application/json")
                .header("X-Plex-Product", PRODUCT_NAME)
                .header("X-Plex-Version", "")
                .header("X-Plex-Client-Identifier", clientIdentifier)
                .post(form)
                .build()

            val json = executeObject(request)
            val id = json.optLong("id", -1)
            val code = json.optString("code").trim()
            if (id <= 0 || code.isBlank()) throw IOException("Plex did not return a valid link code.")
            // The lifetime defaults to 300 seconds when absent and is raised to at least 60, so a
            // reported 30 becomes 60.
            PlexLinkPin(id = id, code = code.uppercase(), expiresInSeconds = json.optInt("expiresIn", 300).coerceAtLeast(60))
        }
    }

    /**
     * A successful Result holding null means no token is attached to the PIN yet, which is
     * different from a failed request.
     */
    suspend fun checkLinkPin(pin: PlexLinkPin, clientIdentifier: String): Result<String?> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "$PLEX_TV_BASE/api/v2/pins/${pin.id}".toHttpUrl().newBuilder()
                .addQueryParameter("code", pin.code)
                .build()

            val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("X-Plex-Product", PRODUCT_NAME)
                .header("X-Plex-Version", "")
                .header("X-Plex-Client-Identifier", clientIdentifier)
                .get()
                .build()

            val json = executeObject(request)
            // Missing, blank and JSON-null tokens, and the literal text "null", all map to null.
            if (json.isNull("authToken")) null else json.optString("authToken").trim().takeIf { it.isNotBlank() && !it.equals("null", true) }
        }
    }

    /**
     * Returns each server resource with one chosen URL and token, sorted for display; a probe
     * failure only drops a candidate, while an HTTP error from plex.tv fails the whole call.
     */
    suspend fun discoverServers(accountToken: String, clientIdentifier: String): Result<List<PlexServerOption>> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "$PLEX_TV_BASE/api/v2/resources".toHttpUrl().newBuilder()
                .addQueryParameter("includeHttps", "1")
                .addQueryParameter("includeRelay", "1")
                .build()

            val request = plexTvRequestBuilder(url.toString(), clientIdentifier, accountToken).get().build()
            val array = executeArray(request)
            val servers = mutableListOf<PlexServerOption>()

            for (i in 0 until array.length()) {
                val resource = array.optJSONObject(i) ?: continue
                val product = resource.optString("product")
                val provides = resource.optString("provides")
                // A resource counts as a server if its product matches or any comma-separated
                // provides entry is "server"; for example provides "client, server" passes, and
                // "player" with another product is skipped.
                if (!product.equals("Plex Media Server", ignoreCase = true) &&
                    provides.split(',').none { it.trim().equals("server", ignoreCase = true) }
                ) continue

                val machineIdentifier = resource.optString("clientIdentifier").trim()
                if (machineIdentifier.isBlank()) continue
                // Shared servers carry their own accessToken; when it is null, blank or "null",
                // the account token is used instead.
                val serverToken = if (resource.isNull("accessToken")) accountToken else resource.optString("accessToken").trim().takeUnless { it.isBlank() || it.equals("null", true) } ?: accountToken

                val connections = resource.optJSONArray("connections") ?: JSONArray()
                val connectionList = mutableListOf<JSONObject>()
                for (c in 0 until connections.length()) connections.optJSONObject(c)?.let(connectionList::add)
                // Ranks local connections first, then non-relay before relay, then https before
                // other protocols; for example a local http connection outranks a remote https
                // one.
                val sorted = connectionList.sortedWith(
                    compareByDescending<JSONObject> { it.optBoolean("local", false) }
                        .thenBy { it.optBoolean("relay", false) }
                        .thenByDescending { it.optString("protocol").equals("https", ignoreCase = true) }
                )

                var selectedUrl: String? = null
                var selectedLocal = false
                for (connection in sorted) {
                    val local = connection.optBoolean("local", false)
                    val candidates = mutableListOf<String>()
                    // A local connection with a private IPv4 address and a valid port is first
                    // tried as a plain http URL, with 32400 as the default port. Its advertised
                    // uri is tried next.
                    if (local) {
                        val address = connection.optString("address").trim()
                        val port = connection.optInt("port", 32400)
                        if (isPrivateIpv4Address(address) && port in 1..65535) candidates += "http://$address:$port"
                    }
                    connection.optString("uri").trim().trimEnd('/').takeIf { it.isNotBlank() }?.let(candidates::add)

                    // distinct() stops the same URL from being probed twice. The first candidate
                    // that answers ends the search over all connections.
                    for (candidate in candidates.distinct()) {
                        if (validateServerConnection(candidate, serverToken, clientIdentifier)) {
                            selectedUrl = candidate
                            selectedLocal = local
                            break
                        }
                    }
                    if (selectedUrl != null) break
                }

                // Without a reachable connection, fall back to the best-ranked one.
                val first = sorted.firstOrNull()
                // If no connection answered, the top-ranked uri is used without a test; a resource
                // with no usable uri is left out.
                val serverUrl = selectedUrl ?: first?.optString("uri")?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: continue
                // The local flag follows whichever connection supplied serverUrl.
                val local = if (selectedUrl != null) selectedLocal else first?.optBoolean("local", false) == true

                servers += PlexServerOption(
                    name = resource.optString("name").trim().ifBlank { "Plex Media Server" },
                    machineIdentifier = machineIdentifier,
                    serverUrl = serverUrl,
                    accessToken = serverToken,
                    ownerId = resource.takeIf { !it.isNull("ownerId") }?.optString("ownerId")?.trim()?.takeUnless { it.isBlank() || it.equals("null", true) },
                    owned = resource.optBoolean("owned", false),
                    local = local
                )
            }

            // Owned servers come before shared ones, then local before remote, then by name
            // ignoring case.
            servers.sortedWith(
                compareByDescending<PlexServerOption> { it.owned }
                    .thenByDescending { it.local }
                    .thenBy { it.name.lowercase() }
            )
        }
    }

    /**
     * Rediscovers the servers and picks the one matching preferredMachineIdentifier, or else the
     * first in sorted order.
     */
    suspend fun createSession(
        accountToken: String,
        clientIdentifier: String,
        preferredMachineIdentifier: String? = null
    ): Result<MediaServerSession> = withContext(Dispatchers.IO) {
        runCatching {
            val servers = discoverServers(accountToken, clientIdentifier).getOrThrow()
            // An empty list, which includes an unreadable resources reply, is turned into this
            // error.
            if (servers.isEmpty()) throw IOException("No Plex Media Server was found on this Plex account. Make sure the server is claimed and online.")
            // An unknown preferred id falls back to the first server, so an owned server wins over
            // shared ones when there is one.
            val selected = preferredMachineIdentifier?.let { selectedId ->
                servers.firstOrNull { it.machineIdentifier == selectedId }
            } ?: servers.first()
            createSessionForServerInternal(accountToken, clientIdentifier, selected)
        }
    }

    suspend fun createSessionForServer(
        accountToken: String,
        clientIdentifier: String,
        server: PlexServerOption
    ): Result<MediaServerSession> = withContext(Dispatchers.IO) {
        runCatching { createSessionForServerInternal(accountToken, clientIdentifier, server) }
    }

    private fun createSessionForServerInternal(
        accountToken: String,
        clientIdentifier: String,
        server: PlexServerOption
    ): MediaServerSession {
        // The server is probed again because a caller-supplied option may carry a URL that no
        // longer answers, for example the untested fallback from discoverServers.
        if (!validateServerConnection(server.serverUrl, server.accessToken, clientIdentifier)) {
            throw IOException("BelvaLin could not reach ${server.name}. Make sure the Plex server is online and reachable from this device.")
        }
        val profile = getUserProfile(accountToken, clientIdentifier)
        return MediaServerSession(
            provider = MediaServerProviderType.PLEX,
            serverUrl = server.serverUrl,
            userId = profile.userId.ifBlank { server.ownerId ?: server.machineIdentifier },
            userName = profile.userName.ifBlank { "Plex" },
            accessToken = server.accessToken,
            deviceId = clientIdentifier,
            serverId = server.machineIdentifier,
            accountToken = accountToken,
            serverName = server.name
        )
    }

    /**
     * The id is read with opt so that a numeric or a string id both become text. The name is the
     * first non-blank of username, title and email.
     */
    private fun getUserProfile(accountToken: String, clientIdentifier: String): PlexUserProfile {
        val request = plexTvRequestBuilder("$PLEX_TV_BASE/api/v2/user", clientIdentifier, accountToken).get().build()
        val json = executeObject(request)
        val id = if (json.has("id")) json.opt("id") else ""
        val name = sequenceOf(json.optString("username"), json.optString("title"), json.optString("email"))
            .map { it.trim() }.firstOrNull { it.isNotBlank() }.orEmpty()
        return PlexUserProfile(id.toString().trim(), name)
    }

    private data class PlexUserProfile(val userId: String, val userName: String)

    internal fun isPrivateIpv4Address(address: String): Boolean {
        val parts = address.split('.').mapNotNull { it.toIntOrNull() }
        if (parts.size != 4 || parts.any { it !in 0..255 }) return false
        return parts[0] == 10 || (parts[0] == 172 && parts[1] in 16..31) || (parts[0] == 192 && parts[1] == 168)
    }

    /**
     * A successful status from the server's library sections endpoint counts as reachable. A
     * non-2xx status or any exception, such as a timeout or a malformed URL, gives false.
     */
    internal fun validateServerConnection(serverUrl: String, serverToken: String, clientIdentifier: String): Boolean = runCatching {
        val url = "${serverUrl.trimEnd('/')}/library/sections"
        val request = plexServerRequestBuilder(url, clientIdentifier, serverToken).get().build()
        httpClient.newCall(request).execute().use { it.isSuccessful }
    }.getOrDefault(false)

    /**
     * The token header is added only when a token is given, so the same builder serves
     * authenticated and anonymous plex.tv calls.
     */
    internal fun plexTvRequestBuilder(url: String, clientIdentifier: String, token: String?): Request.Builder {
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Plex-Product", PRODUCT_NAME)
            .header("X-Plex-Version", "")
            .header("X-Plex-Platform", "Android TV")
            .header("X-Plex-Device", "Android TV")
            .header("X-Plex-Client-Identifier", clientIdentifier)
        if (!token.isNullOrBlank()) builder.header("X-Plex-Token", token)
        return builder
    }

    /**
     * Unlike the plex.tv builder, this one always sends the token, because the server endpoint is
     * probed with a server-specific token.
     */
    private fun plexServerRequestBuilder(url: String, clientIdentifier: String, token: String): Request.Builder = Request.Builder()
        .url(url)
        .header("Accept", "application/json")
        .header("X-Plex-Product", PRODUCT_NAME)
        .header("X-Plex-Version", "")
        .header("X-Plex-Platform", "Android TV")
        .header("X-Plex-Device", "Android TV")
        .header("X-Plex-Client-Identifier", clientIdentifier)
        .header("X-Plex-Token", token)

    /**
     * A non-2xx reply throws an IOException with the status and up to 180 characters of the body;
     * a blank 2xx body also throws.
     */
    private fun executeObject(request: Request): JSONObject {
        httpClient.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) throw IOException("Plex returned HTTP ${response.code}${if (body.isBlank()) "" else ": ${body.take(180)}"}")
            if (body.isBlank()) throw IOException("Plex returned an empty response.")
            return JSONObject(body)
        }
    }

    /**
     * Accepts a bare array or an object wrapping it under resources or MediaContainer. A blank or
     * unrecognised 2xx body gives an empty array, so discovery then finds no servers.
     */
    private fun executeArray(request: Request): JSONArray {
        httpClient.newCall(request).execute().use { response ->
            val body = response.body.string()
            if (!response.isSuccessful) throw IOException("Plex returned HTTP ${response.code}${if (body.isBlank()) "" else ": ${body.take(180)}"}")
            if (body.isBlank()) return JSONArray()
            val trimmed = body.trim()
            return when {
                trimmed.startsWith("[") -> JSONArray(trimmed)
                trimmed.startsWith("{") -> {
                    val wrapper = JSONObject(trimmed)
                    wrapper.optJSONArray("resources") ?: wrapper.optJSONArray("MediaContainer") ?: JSONArray()
                }
                else -> JSONArray()
            }
        }
    }
}
