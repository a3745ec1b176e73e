// Stand-in for a Plex Media Server: the library, metadata, on-deck, search, progress, scrobble, chapter-image
// and transcoder paths that BelvaLin's Plex provider calls, answered from mediaserver/plex.json for the
// accounts' server tokens. The transcoder answers with an HLS playlist of the item's duration, its fragments
// made by Mp4Stream. Viewing progress lives in memory, so reported positions show up On Deck.
package uk.co.belvalin.stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * handle() first maps the X-Plex-Token header, or the query parameter of that name, to an account
 * and answers 401 when none matches. It then routes on the path's segments, so
 * /library/metadata/42/children splits into library, metadata, 42 and children. Listings go
 * through respondMetadata(), which pages by the container headers and lets output() copy each item
 * and add the account's viewOffset and viewCount. viewState starts from the data file, and
 * record() keeps lastViewedAt as a rising counter seeded with the highest stored value, so On Deck
 * puts the latest report first. The playlist's segment URLs come back into this same handler,
 * which rebuilds each piece from the item's duration.
 */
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
                // Sort values other than random and addedAt:desc fall back to title order here,
                // while Plex applies the sort it is given.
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
                val duration = item.optLong("duration").takeIf { it > 0 } ?: return request.respond(404, "{}")
                request.respond(200, playlist(item.getString("ratingKey"), duration, token!!), "application/vnd.apple.mpegurl")
            }
            // The playlist's init segment and fragments: session/<ratingKey>/init.mp4 and session/<ratingKey>/<n>.m4s
            segments.size == 7 && request.path.startsWith("/video/:/transcode/universal/session/") -> {
                val duration = byRatingKey[segments[5]]?.optLong("duration")?.takeIf { it > 0 } ?: return request.respond(404, "{}")
                val index = segments[6].removeSuffix(".m4s").toIntOrNull()
                when {
                    segments[6] == "init.mp4" -> request.respond(200, Mp4Stream.init(duration), "video/mp4")
                    index != null && index in Mp4Stream.lengths(duration).indices ->
                        request.respond(200, Mp4Stream.fragment(duration, index), "video/iso.segment")
                    else -> request.respond(404, "{}")
                }
            }
            segments.size == 5 && segments[1] == "media" && segments[3] == "chapterImages" -> {
                val known = metadata.any { item ->
                    val chapters = item.optJSONArray("Chapter") ?: return@any false
                    (0 until chapters.length()).any { chapters.getJSONObject(it).optString("thumb") == request.path }
                }
                if (!known) return request.respond(404, "{}")
                request.respond(200, image(320, 180, "jpg") { shade(segments[4].toIntOrNull() ?: 0) }, "image/jpeg")
            }
            else -> request.respond(404, "{}")
        }
    }

    // A finished (VOD) playlist of ten-minute fragments, the last one shorter; segment paths carry the token,
    // since they resolve against the playlist's path without its query.
    private fun playlist(ratingKey: String, durationMs: Long, token: String): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-INDEPENDENT-SEGMENTS\n")
        append("#EXT-X-TARGETDURATION:${Mp4Stream.INTERVAL_MS / 1000}\n#EXT-X-MEDIA-SEQUENCE:0\n")
        append("#EXT-X-MAP:URI=\"session/$ratingKey/init.mp4?X-Plex-Token=$token\"\n")
        Mp4Stream.lengths(durationMs).forEachIndexed { index, length ->
            append("#EXTINF:${length / 1000.0},\nsession/$ratingKey/$index.m4s?X-Plex-Token=$token\n")
        }
        append("#EXT-X-ENDLIST\n")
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

    /**
     * Always answers JSON whatever the request's Accept header, whereas Plex Media Server answers
     * XML unless JSON is asked for.
     */
    private fun respond(request: Request, container: JSONObject) =
        request.respond(200, JSONObject().put("MediaContainer", container).toString())

    // The item as the server lists it, with the account's viewing state.
    private fun output(accountId: String, item: JSONObject, chapters: Boolean): JSONObject {
        val copy = JSONObject(item.toString())
        if (!chapters) copy.remove("Chapter")
        val state = stateOf(accountId, item)
        state.optLong("viewOffset").takeIf { it > 0 }?.let { copy.put("viewOffset", it) }
        state.optInt("viewCount").takeIf { it > 0 }?.let { copy.put("viewCount", it) }
        return copy
    }
}
