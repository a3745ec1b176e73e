// Stand-in for a Plex Media Server: the library, metadata, on-deck, search, progress, scrobble, chapter-image
// and transcoder-start paths that BelvaLin's Plex provider calls, answered from mediaserver/plex.json for the
// accounts' server tokens. Viewing progress lives in memory, so reported positions show up On Deck.
package uk.co.belvalin.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class PlexStandIn(port: Int = 0) : StandInServer(port) {

    private val data = JSONObject(resource("mediaserver/plex.json"))
    private val accounts = data.getJSONArray("accounts").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    private val metadata = data.getJSONArray("metadata").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    private val byRatingKey = metadata.associateBy { it.getString("ratingKey") }

    // "accountId/ratingKey" -> viewOffset, viewCount, lastViewedAt (a counter)
    private val viewState = ConcurrentHashMap<String, JSONObject>()
    private var viewCounter = 0L

    init {
        val initial = data.getJSONObject("viewState")
        initial.keys().forEach { accountId ->
            val perItem = initial.getJSONObject(accountId)
            perItem.keys().forEach { ratingKey ->
                val state = perItem.getJSONObject(ratingKey)
                viewState["$accountId/$ratingKey"] = state
                viewCounter = maxOf(viewCounter, state.optLong("lastViewedAt"))
            }
        }
    }

    override fun handle(request: Request) {
        val token = request.header("X-Plex-Token") ?: request.query["X-Plex-Token"]
        val account = accounts.firstOrNull { it.getString("serverToken") == token } ?: return request.respond(401, "{}")
        val accountId = account.get("id").toString()
        val segments = request.path.split('/').filter { it.isNotEmpty() }
        val query = request.query
        when {
            request.path == "/library/sections" ->
                respond(request, JSONObject().put("Directory", JSONArray(data.getJSONArray("sections").toString())))
            segments.size == 4 && segments[1] == "sections" && segments[3] == "all" -> {
                val items = topLevel().filter { it.optString("librarySectionID") == segments[2] }
                val sorted = when (query["sort"]) {
                    "random" -> items.shuffled()
                    "addedAt:desc" -> items.sortedByDescending { it.optLong("addedAt") }
                    else -> items.sortedBy { it.getString("title").lowercase() }
                }
                respondMetadata(request, accountId, sorted)
            }
            segments.size == 4 && segments[1] == "sections" && segments[3] == "recentlyAdded" ->
                respondMetadata(request, accountId, topLevel().filter { it.optString("librarySectionID") == segments[2] }
                    .sortedByDescending { it.optLong("addedAt") })
            request.path == "/library/recentlyAdded" ->
                respondMetadata(request, accountId, topLevel().sortedByDescending { it.optLong("addedAt") })
            segments.size == 3 && segments[1] == "metadata" -> {
                val item = byRatingKey[segments[2]] ?: return request.respond(404, "{}")
                respondMetadata(request, accountId, listOf(item), chapters = query["includeChapters"] == "1")
            }
            segments.size == 4 && segments[1] == "metadata" && segments[3] == "children" ->
                respondMetadata(request, accountId, metadata.filter { it.optString("parentRatingKey") == segments[2] }
                    .sortedBy { it.optInt("index") })
            request.path == "/library/onDeck" ->
                respondMetadata(request, accountId, metadata.filter { stateOf(accountId, it).optLong("viewOffset") > 0 }
                    .sortedByDescending { stateOf(accountId, it).optLong("lastViewedAt") })
            request.path == "/hubs/search" -> {
                val term = query["query"].orEmpty()
                val hubs = JSONArray()
                metadata.filter { term.isNotBlank() && it.getString("title").contains(term, ignoreCase = true) }
                    .groupBy { it.getString("type") }
                    .forEach { (type, items) ->
                        hubs.put(JSONObject().put("type", type).put("Metadata", JSONArray(items.map { output(accountId, it, false) })))
                    }
                respond(request, JSONObject().put("Hub", hubs))
            }
            request.path == "/:/progress" -> {
                val item = byRatingKey[query["key"]] ?: return request.respond(404, "{}")
                record(accountId, item, offset = query["time"]?.toLongOrNull() ?: 0L, scrobble = false)
                request.respond(200, "")
            }
            request.path == "/:/scrobble" -> {
                val item = byRatingKey[query["key"]] ?: return request.respond(404, "{}")
                record(accountId, item, offset = 0L, scrobble = true)
                request.respond(200, "")
            }
            request.path == "/video/:/transcode/universal/start.m3u8" -> {
                val item = byRatingKey[query["path"]?.removePrefix("/library/metadata/")] ?: return request.respond(404, "{}")
                val content = item.optString("stream").takeIf { it.isNotEmpty() } ?: return request.respond(404, "{}")
                request.respond(200, content.toByteArray(), "application/vnd.apple.mpegurl")
            }
            segments.size == 5 && segments[1] == "media" && segments[3] == "chapterImages" -> {
                val known = metadata.any { item ->
                    val chapters = item.optJSONArray("Chapter") ?: return@any false
                    (0 until chapters.length()).any { chapters.getJSONObject(it).optString("thumb") == request.path }
                }
                if (!known) return request.respond(404, "{}")
                request.respond(200, "chapter ${segments[2]} ${segments[4]}".toByteArray(), "image/jpeg")
            }
            else -> request.respond(404, "{}")
        }
    }

    private fun topLevel(): List<JSONObject> = metadata.filter { it.getString("type") in setOf("movie", "show") }

    @Synchronized
    private fun record(accountId: String, item: JSONObject, offset: Long, scrobble: Boolean) {
        val state = stateOf(accountId, item)
        state.put("viewOffset", offset).put("lastViewedAt", ++viewCounter)
        if (scrobble) state.put("viewCount", state.optInt("viewCount") + 1)
    }

    private fun stateOf(accountId: String, item: JSONObject): JSONObject =
        viewState.getOrPut("$accountId/${item.getString("ratingKey")}") { JSONObject() }

    // The page the X-Plex-Container-Start and -Size headers ask for.
    private fun respondMetadata(request: Request, accountId: String, items: List<JSONObject>, chapters: Boolean = false) {
        val start = request.header("X-Plex-Container-Start")?.toIntOrNull() ?: 0
        val size = request.header("X-Plex-Container-Size")?.toIntOrNull() ?: Int.MAX_VALUE
        val page = items.drop(start).take(size)
        respond(request, JSONObject()
            .put("totalSize", items.size)
            .put("Metadata", JSONArray(page.map { output(accountId, it, chapters) })))
    }

    private fun respond(request: Request, container: JSONObject) =
        request.respond(200, JSONObject().put("MediaContainer", container).toString())

    // The item as the server lists it: no stream content, with the account's viewing state.
    private fun output(accountId: String, item: JSONObject, chapters: Boolean): JSONObject {
        val copy = JSONObject(item.toString())
        copy.remove("stream")
        if (!chapters) copy.remove("Chapter")
        val state = stateOf(accountId, item)
        state.optLong("viewOffset").takeIf { it > 0 }?.let { copy.put("viewOffset", it) }
        state.optInt("viewCount").takeIf { it > 0 }?.let { copy.put("viewCount", it) }
        return copy
    }
}
