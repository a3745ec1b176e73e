// Stand-in base for the Emby and Jellyfin media servers, whose APIs, as BelvaLin calls them, differ only in
// Emby's /emby path prefix: sign-in by name, views and libraries, items with the filters the app sends,
// resume, next up, latest, seasons, episodes, favourites, search, playback info, streams (a Matroska stream
// declaring the tracks of an item whose MediaStreams are listed), trickplay sheets and item images (pictures
// made for the grids and image tags the data lists) and playback reports, answered from
// mediaserver/library.json. Tokens, favourites and positions live in memory, so what the app reports shows
// up in Continue Watching and Next Up.
package uk.co.belvalin.stubs

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

abstract class MediaBrowserStandIn(
    port: Int,
    private val pathPrefix: String,
    private val serverName: String,
) : StandInServer(port) {

    private val data = JSONObject(resource("mediaserver/library.json"))
    private val users = data.getJSONArray("Users").objects()
    private val items = data.getJSONArray("Items").objects()
    private val itemsById = items.associateBy { it.getString("Id") }
    private val serverId = "$serverName-stand-in"

    private val userIdsByToken = ConcurrentHashMap<String, String>()
    // "userId/itemId" -> PlaybackPositionTicks, Played, IsFavorite, LastPlayed (a counter)
    private val userData = ConcurrentHashMap<String, JSONObject>()
    /**
     * LastPlayed holds this counter, raised once per report, where the real servers store a date,
     * so it only orders plays.
     */
    private var playCounter = 0L

    init {
        val initial = data.getJSONObject("UserData")
        initial.keys().forEach { userId ->
            val perItem = initial.getJSONObject(userId)
            perItem.keys().forEach { itemId ->
                val state = perItem.getJSONObject(itemId)
                userData["$userId/$itemId"] = state
                playCounter = maxOf(playCounter, state.optLong("LastPlayed"))
            }
        }
    }

    override fun handle(request: Request) {
        if (!request.path.startsWith("$pathPrefix/")) return request.respond(404, "{}")
        val segments = request.path.removePrefix(pathPrefix).split('/').filter { it.isNotEmpty() }
        val route = segments.joinToString("/")
        when {
            route == "System/Info/Public" ->
                return request.respond(200, JSONObject().put("ServerName", serverName).put("Id", serverId).toString())
            route == "Users/AuthenticateByName" && request.method == "POST" -> return authenticate(request)
        }
        val userId = token(request)?.let(userIdsByToken::get) ?: return request.respond(401, "{}")
        // Paths under Users/{id} belong to that user only.
        if (segments.firstOrNull() == "Users" && segments.getOrNull(1) != userId) return request.respond(401, "{}")
        val query = request.query
        when {
            route == "System/Info" -> request.respond(200, JSONObject().put("ServerName", serverName).put("Id", serverId).toString())
            // Only Id, Name and ServerId are sent; the real servers' user object also carries
            // policy and configuration.
            segments.size == 2 && segments[0] == "Users" -> request.respond(200, userJson(userId).toString())
            route == "Users/$userId/Views" || route == "Library/MediaFolders" ->
                respondItems(request, userId, items.filter { !it.has("ParentId") })
            route == "Users/$userId/Items" -> respondItems(request, userId, queryItems(userId, query))
            route == "Users/$userId/Items/Latest" -> {
                // ParentId is not read here, though the real endpoint uses it to keep to one
                // library.
                val types = query["IncludeItemTypes"]?.split(',')
                val latest = items.filter { types == null || it.getString("Type") in types }
                    .sortedByDescending { it.optString("DateCreated") }
                    .take(query["Limit"]?.toIntOrNull() ?: Int.MAX_VALUE)
                request.respond(200, JSONArray(latest.map { output(userId, it) }).toString())
            }
            route == "Users/$userId/Items/Resume" -> respondItems(request, userId, resumable(userId).limited(query))
            segments.size == 4 && route.startsWith("Users/$userId/Items/") -> {
                val item = itemsById[segments[3]] ?: return request.respond(404, "{}")
                request.respond(200, output(userId, item).toString())
            }
            segments.size == 4 && route.startsWith("Users/$userId/FavoriteItems/") -> {
                val item = itemsById[segments[3]] ?: return request.respond(404, "{}")
                val state = stateOf(userId, item.getString("Id"))
                state.put("IsFavorite", request.method == "POST")
                request.respond(200, state.toString())
            }
            // SeriesId in the query is ignored, though the real endpoint can keep Next Up to one
            // series.
            route == "Shows/NextUp" -> respondItems(request, userId, nextUp(userId).limited(query))
            segments.size == 3 && segments[0] == "Shows" && segments[2] == "Seasons" ->
                respondItems(request, userId, items.filter { it.optString("Type") == "Season" && it.optString("SeriesId") == segments[1] }
                    .sortedBy { it.optInt("IndexNumber") })
            segments.size == 3 && segments[0] == "Shows" && segments[2] == "Episodes" ->
                respondItems(request, userId, episodesOf(segments[1]).filter { episode ->
                    query["SeasonId"].let { it == null || episode.optString("SeasonId") == it }
                })
            segments.size == 3 && segments[0] == "Items" && segments[2] == "PlaybackInfo" -> {
                val item = itemsById[segments[1]]?.takeIf { it.has("Stream") } ?: return request.respond(404, "{}")
                val source = JSONObject()
                    .put("Id", item.getString("Id"))
                    .put("Container", item.optString("Container", "mp4"))
                    .put("Protocol", "Http")
                    .put("SupportsDirectPlay", true)
                request.respond(200, JSONObject()
                    .put("PlaySessionId", UUID.randomUUID().toString().replace("-", ""))
                    .put("MediaSources", JSONArray().put(source)).toString())
            }
            segments.size == 3 && segments[0] == "Videos" && segments[2].substringBefore('.') == "stream" -> {
                val item = itemsById[segments[1]] ?: return request.respond(404, "{}")
                val content = item.optString("Stream").takeIf { it.isNotEmpty() } ?: return request.respond(404, "{}")
                // An item whose tracks are listed gets a Matroska stream declaring them.
                val streams = item.optJSONArray("MediaStreams") ?: return request.respond(200, content.toByteArray(), "video/mp4")
                request.respond(200, MatroskaStream.build(item.optLong("RunTimeTicks") / 10_000L, streams.objects()), "video/x-matroska")
            }
            segments.size == 5 && segments[0] == "Videos" && segments[2] == "Trickplay" -> {
                val item = itemsById[segments[1]] ?: return request.respond(404, "{}")
                val grid = item.optJSONObject("Trickplay")?.optJSONObject(query["mediaSourceId"] ?: "")
                    ?.optJSONObject(segments[3]) ?: return request.respond(404, "{}")
                val sheet = segments[4].removeSuffix(".jpg").toIntOrNull() ?: return request.respond(404, "{}")
                val perSheet = grid.getInt("TileWidth") * grid.getInt("TileHeight")
                if (sheet < 0 || sheet * perSheet >= grid.getInt("ThumbnailCount")) return request.respond(404, "{}")
                // The whole grid's size, each tile in a shade of its own index, so a cut tile can be told apart.
                val tileWidth = grid.getInt("Width")
                val tileHeight = grid.getInt("Height")
                request.respond(200, image(grid.getInt("TileWidth") * tileWidth, grid.getInt("TileHeight") * tileHeight, "jpg",
                    tileWidth, tileHeight) { shade(sheet * perSheet + it) }, "image/jpeg")
            }
            // Item images: only the types whose tag the item lists, in one plain colour.
            segments.size == 4 && segments[0] == "Items" && segments[2] == "Images" -> {
                val item = itemsById[segments[1]] ?: return request.respond(404, "{}")
                val tag = item.optJSONObject("ImageTags")?.optString(segments[3])?.takeIf { it.isNotEmpty() }
                    ?: item.optJSONArray("BackdropImageTags")?.optString(0)?.takeIf { segments[3] == "Backdrop" && it.isNotEmpty() }
                    ?: return request.respond(404, "{}")
                // Sizes are fixed and size parameters such as maxWidth are not read, where the
                // real servers scale to them; an indexed backdrop path such as Images/Backdrop/0
                // has five segments and gets 404 here.
                val (width, height) = if (segments[3] == "Primary") 200 to 300 else 320 to 180
                request.respond(200, image(width, height, "jpg") { shade(tag.hashCode()) }, "image/jpeg")
            }
            route.startsWith("Sessions/Playing") && request.method == "POST" -> {
                report(userId, JSONObject(request.body), stopped = route.endsWith("/Stopped"))
                request.respond(204, "")
            }
            else -> request.respond(404, "{}")
        }
    }

    private fun authenticate(request: Request) {
        val body = JSONObject(request.body)
        val user = users.firstOrNull {
            it.getString("Name").equals(body.optString("Username"), ignoreCase = true) &&
                it.getString("Password") == body.optString("Pw")
        } ?: return request.respond(401, "{}")
        val token = UUID.randomUUID().toString().replace("-", "")
        userIdsByToken[token] = user.getString("Id")
        request.respond(200, JSONObject()
            .put("AccessToken", token)
            .put("ServerId", serverId)
            .put("User", userJson(user.getString("Id")))
            .toString())
    }

    // The token comes as X-Emby-Token, inside an authorization header, or as api_key on stream URLs.
    private fun token(request: Request): String? =
        request.header("X-Emby-Token")
            ?: sequenceOf("X-Emby-Authorization", "Authorization")
                .mapNotNull { request.header(it) }
                .mapNotNull { Regex("Token=\"([^\"]*)\"").find(it)?.groupValues?.get(1) }
                .firstOrNull()
            ?: request.query["api_key"]

    private fun userJson(userId: String): JSONObject {
        val user = users.first { it.getString("Id") == userId }
        return JSONObject().put("Id", userId).put("Name", user.getString("Name")).put("ServerId", serverId)
    }

    private fun queryItems(userId: String, query: Map<String, String>): List<JSONObject> {
        val recursive = query["Recursive"] == "true"
        var result = when (val parentId = query["ParentId"]) {
            null -> if (recursive) items else items.filter { !it.has("ParentId") }
            else -> if (recursive) descendantsOf(parentId) else childrenOf(parentId)
        }
        query["Ids"]?.split(',')?.let { ids -> result = result.filter { it.getString("Id") in ids } }
        query["IncludeItemTypes"]?.split(',')?.let { types -> result = result.filter { it.getString("Type") in types } }
        if (query["MediaTypes"] == "Video") result = result.filter { it.isVideo() }
        query["SearchTerm"]?.let { term -> result = result.filter { it.getString("Name").contains(term, ignoreCase = true) } }
        // Only IsFavorite and IsResumable are applied; other filters the real servers accept, such
        // as IsPlayed, let every item through.
        val filters = query["Filters"]?.split(',').orEmpty()
        if ("IsFavorite" in filters) result = result.filter { stateOf(userId, it.getString("Id")).optBoolean("IsFavorite") }
        if ("IsResumable" in filters) result = result.filter { it in resumable(userId) }
        // SortBy is matched as one name, so a comma-separated list, which the real servers accept,
        // adds no sort; StartIndex is never read, so there is no paging.
        result = when (query["SortBy"]) {
            "SortName" -> result.sortedBy { it.getString("Name").lowercase() }
            "DateCreated" -> result.sortedBy { it.optString("DateCreated") }
            "DatePlayed" -> result.sortedBy { stateOf(userId, it.getString("Id")).optLong("LastPlayed") }
            "Random" -> result.shuffled()
            else -> result
        }
        if (query["SortOrder"] == "Descending") result = result.reversed()
        return result.limited(query)
    }

    private fun childrenOf(parentId: String): List<JSONObject> {
        val listed = itemsById[parentId]?.optJSONArray("Children")?.let { ids ->
            (0 until ids.length()).mapNotNull { itemsById[ids.getString(it)] }
        }.orEmpty()
        return items.filter { it.optString("ParentId") == parentId } + listed
    }

    private fun descendantsOf(parentId: String): List<JSONObject> =
        childrenOf(parentId).flatMap { listOf(it) + descendantsOf(it.getString("Id")) }.distinct()

    private fun episodesOf(seriesId: String): List<JSONObject> =
        items.filter { it.optString("Type") == "Episode" && it.optString("SeriesId") == seriesId }
            .sortedWith(compareBy({ it.optInt("ParentIndexNumber") }, { it.optInt("IndexNumber") }))

    private fun resumable(userId: String): List<JSONObject> =
        items.filter { item ->
            val state = stateOf(userId, item.getString("Id"))
            item.isVideo() && state.optLong("PlaybackPositionTicks") > 0 && !state.optBoolean("Played")
        }.sortedByDescending { stateOf(userId, it.getString("Id")).optLong("LastPlayed") }

    // For each series with a played episode: the first unplayed episode after the last played one.
    private fun nextUp(userId: String): List<JSONObject> =
        items.filter { it.optString("Type") == "Series" }.mapNotNull { series ->
            val episodes = episodesOf(series.getString("Id"))
            val lastPlayed = episodes.indexOfLast { stateOf(userId, it.getString("Id")).optBoolean("Played") }
            if (lastPlayed < 0) return@mapNotNull null
            episodes.drop(lastPlayed + 1).firstOrNull { !stateOf(userId, it.getString("Id")).optBoolean("Played") }
        }.sortedByDescending { episode ->
            episodesOf(episode.getString("SeriesId")).maxOf { stateOf(userId, it.getString("Id")).optLong("LastPlayed") }
        }

    // Positions come in ticks; a stop past nine tenths of the run time marks the item played.
    @Synchronized
    private fun report(userId: String, body: JSONObject, stopped: Boolean) {
        val item = itemsById[body.optString("ItemId")] ?: return
        val state = stateOf(userId, item.getString("Id"))
        val position = body.optLong("PositionTicks")
        val runTime = item.optLong("RunTimeTicks")
        // Only the upper bound is applied: the real servers also drop a position that falls below
        // a small share of the run time.
        if (stopped && runTime > 0 && position >= runTime * 9 / 10) {
            state.put("Played", true).put("PlaybackPositionTicks", 0L)
        } else {
            state.put("PlaybackPositionTicks", position)
        }
        state.put("LastPlayed", ++playCounter)
    }

    private fun stateOf(userId: String, itemId: String): JSONObject =
        userData.getOrPut("$userId/$itemId") { JSONObject() }

    /**
     * TotalRecordCount counts the list after Limit, where the real servers give the total before
     * paging.
     */
    private fun respondItems(request: Request, userId: String, list: List<JSONObject>) =
        request.respond(200, JSONObject()
            .put("Items", JSONArray(list.map { output(userId, it) }))
            .put("TotalRecordCount", list.size)
            .toString())

    // The item as the server sends it: no stream content, with the user's data and child counts.
    private fun output(userId: String, item: JSONObject): JSONObject {
        val copy = JSONObject(item.toString())
        copy.remove("Stream")
        copy.remove("Children")
        val state = stateOf(userId, item.getString("Id"))
        // Only three user-data fields are sent; the real servers also send PlayCount and
        // LastPlayedDate among others.
        copy.put("UserData", JSONObject()
            .put("PlaybackPositionTicks", state.optLong("PlaybackPositionTicks"))
            .put("Played", state.optBoolean("Played"))
            .put("IsFavorite", state.optBoolean("IsFavorite")))
        if (item.optString("Type") == "BoxSet") copy.put("ChildCount", childrenOf(item.getString("Id")).size)
        return copy
    }

    private fun JSONObject.isVideo(): Boolean = optString("Type") in setOf("Movie", "Episode", "Video", "MusicVideo")

    private fun List<JSONObject>.limited(query: Map<String, String>): List<JSONObject> =
        take(query["Limit"]?.toIntOrNull() ?: Int.MAX_VALUE)

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
}
