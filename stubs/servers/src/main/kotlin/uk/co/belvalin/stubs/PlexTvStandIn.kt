// Stand-in for plex.tv's sign-in service: link PINs, the account's server list and profile, from the accounts
// in mediaserver/plex.json. POST /link (code, login, password) stands in for the page where the account holder
// enters the code shown on the TV; the server list points at the Plex stand-in's address.
package uk.co.belvalin.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * A PIN passes through three calls. The TV creates it; the /link form sets its authToken from the
 * matching account; polls by id, code and client identifier then see that token. The same
 * authToken in X-Plex-Token opens resources and user. resources splits plexServerUrl() into
 * address and port, so a URL ending in :32400 gives port 32400.
 */
class PlexTvStandIn(port: Int = 0, private val plexServerUrl: () -> String) : StandInServer(port) {

    private val data = JSONObject(resource("mediaserver/plex.json"))
    private val accounts = data.getJSONArray("accounts").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    private val server = data.getJSONObject("server")

    private class Pin(val id: Long, val code: String, val clientIdentifier: String) {
        @Volatile var authToken: String? = null
    }

    private val pins = ConcurrentHashMap<Long, Pin>()
    private val nextPinId = AtomicLong(7000)

    override fun handle(request: Request) {
        val segments = request.path.split('/').filter { it.isNotEmpty() }
        when {
            request.path == "/api/v2/pins" && request.method == "POST" -> {
                val form = parseForm(request.body)
                val clientIdentifier = request.header("X-Plex-Client-Identifier") ?: form["X-Plex-Client-Identifier"]
                    ?: return request.respond(400, "{}")
                val pin = Pin(nextPinId.incrementAndGet(), newCode(), clientIdentifier)
                pins[pin.id] = pin
                request.respond(201, pinJson(pin).toString())
            }
            segments.size == 4 && request.path.startsWith("/api/v2/pins/") -> {
                val pin = pins[segments[3].toLongOrNull()]
                    ?.takeIf { it.code == request.query["code"] && it.clientIdentifier == request.header("X-Plex-Client-Identifier") }
                    ?: return request.respond(404, "{}")
                request.respond(200, pinJson(pin).toString())
            }
            request.path == "/link" && request.method == "POST" -> {
                val form = parseForm(request.body)
                val account = accounts.firstOrNull {
                    it.getString("username").equals(form["login"], ignoreCase = true) && it.getString("password") == form["password"]
                } ?: return request.respond(401, "{}")
                val pin = pins.values.firstOrNull { it.code.equals(form["code"]?.trim(), ignoreCase = true) }
                    ?: return request.respond(404, "{}")
                pin.authToken = account.getString("authToken")
                request.respond(200, "{}")
            }
            request.path == "/api/v2/resources" -> {
                val account = account(request) ?: return request.respond(401, "{}")
                val url = plexServerUrl()
                val address = url.substringAfter("://").substringBefore(':')
                val port = url.substringAfterLast(':').toInt()
                val connection = JSONObject().put("protocol", "http").put("address", address).put("port", port)
                    .put("uri", url).put("local", true).put("relay", false)
                val resource = JSONObject()
                    .put("name", server.getString("name"))
                    .put("product", "Plex Media Server")
                    .put("provides", "server")
                    .put("clientIdentifier", server.getString("machineIdentifier"))
                    .put("accessToken", account.getString("serverToken"))
                    .put("ownerId", account.get("id").toString())
                    .put("owned", true)
                    .put("connections", JSONArray().put(connection))
                request.respond(200, JSONArray().put(resource).toString())
            }
            request.path == "/api/v2/user" -> {
                val account = account(request) ?: return request.respond(401, "{}")
                request.respond(200, JSONObject()
                    .put("id", account.get("id"))
                    .put("username", account.getString("username"))
                    .put("title", account.getString("username"))
                    .put("email", account.getString("email"))
                    .toString())
            }
            else -> request.respond(404, "{}")
        }
    }

    private fun account(request: Request): JSONObject? {
        val token = request.header("X-Plex-Token") ?: return null
        return accounts.firstOrNull { it.getString("authToken") == token }
    }

    /**
     * expiresIn stays 900 and the PIN never lapses here, while plex.tv's PINs count down and
     * expire.
     */
    private fun pinJson(pin: Pin): JSONObject = JSONObject()
        .put("id", pin.id)
        .put("code", pin.code)
        .put("expiresIn", 900)
        .put("authToken", pin.authToken ?: JSONObject.NULL)

    private fun newCode(): String = (1..4).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
}
