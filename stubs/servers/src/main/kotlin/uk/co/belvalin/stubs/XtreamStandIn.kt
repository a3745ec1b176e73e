// Stand-in for an Xtream IPTV panel: player_api.php (account info and the category, stream, VOD, series, info and
// EPG actions the app's clients call), xmltv.php, and the live, movie, series and timeshift stream paths, answered
// from xtream/panel.json. Wrong usernames or passwords are refused; programme times are laid out around now.
// Movies and episodes are streams of their running time (Mp4Stream, MatroskaStream); channels send one packet.
package uk.co.belvalin.stubs

import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class XtreamStandIn(port: Int = 0) : StandInServer(port) {
    private val data = JSONObject(resource("xtream/panel.json"))
    private val account: JSONObject = data.getJSONObject("account")

    /** The username and password the stand-in accepts. */
    val username: String = account.getString("username")
    val password: String = account.getString("password")

    private val timezone: TimeZone = TimeZone.getTimeZone(account.getString("timezone"))
    private val channels = data.getJSONArray("channels").objects()
    private val movies = data.getJSONArray("movies").objects()
    private val series = data.getJSONArray("series").objects()

    override fun handle(request: Request) {
        val segments = request.path.trim('/').split('/')
        when {
            request.path == "/player_api.php" -> playerApi(request)
            request.path == "/xmltv.php" ->
                if (signedIn(request.query)) request.respond(200, xmlTv(), "application/xml") else refuse(request)
            segments.size == 4 && segments[0] in setOf("live", "movie", "series") -> stream(request, segments)
            segments.size == 6 && segments[0] == "timeshift" -> timeshift(request, segments)
            // Every images/<name>.png path gets the same one-pixel PNG whatever the name, so,
            // unlike real artwork, no picture differs from one item to another.
            segments.size == 2 && segments[0] == "images" && segments[1].endsWith(".png") ->
                request.respond(200, pixel, "image/png")
            else -> request.respond(404, "{}")
        }
    }

    private fun signedIn(query: Map<String, String>) = query["username"] == username && query["password"] == password

    private fun refuse(request: Request) = request.respond(401, "Access denied", "text/plain")

    // ---- player_api.php ----

    private fun playerApi(request: Request) {
        val query = request.query
        // The panel answers a wrong login with auth 0 for every action.
        if (!signedIn(query)) {
            request.respond(200, JSONObject().put("user_info", JSONObject().put("auth", 0)).toString())
            return
        }
        val categoryId = query["category_id"]?.takeIf { it.isNotBlank() }
        val body: Any? = when (query["action"]) {
            null, "" -> accountInfo()
            "get_live_categories" -> categories("liveCategories")
            "get_live_streams" -> JSONArray(channels.filter { categoryId == null || it.getString("categoryId") == categoryId }.map(::liveStream))
            "get_vod_categories" -> categories("movieCategories")
            "get_vod_streams" -> JSONArray(movies.filter { categoryId == null || it.getString("categoryId") == categoryId }.map(::vodStream))
            "get_vod_info" -> movies.firstOrNull { it.getString("id") == query["vod_id"] }?.let(::vodInfo)
            "get_series_categories" -> categories("seriesCategories")
            "get_series" -> JSONArray(series.filter { categoryId == null || it.getString("categoryId") == categoryId }.map(::seriesItem))
            "get_series_info" -> series.firstOrNull { it.getString("id") == query["series_id"] }?.let(::seriesInfo)
            "get_short_epg" -> channels.firstOrNull { it.getString("id") == query["stream_id"] }
                ?.let { channel -> epgListings(schedule(channel).filter { it.stop > nowSeconds() }.take(query["limit"]?.toIntOrNull() ?: 4)) }
                ?: epgListings(emptyList())
            "get_simple_data_table" -> channels.firstOrNull { it.getString("id") == query["stream_id"] }
                ?.let { epgListings(schedule(it)) }
                ?: epgListings(emptyList())
            else -> {
                request.respond(400, JSONObject().put("error", "Unknown action").toString())
                return
            }
        }
        if (body == null) request.respond(404, "{}") else request.respond(200, body.toString())
    }

    private fun accountInfo(): JSONObject {
        val now = nowSeconds()
        return JSONObject()
            .put(
                "user_info", JSONObject()
                    .put("username", username)
                    .put("password", password)
                    .put("auth", 1)
                    .put("status", account.getString("status"))
                    .put("exp_date", (now + account.getLong("expiresInDays") * 86_400).toString())
                    .put("active_cons", "0")
                    .put("max_connections", account.getInt("maxConnections").toString()),
            )
            .put(
                "server_info", JSONObject()
                    .put("url", "127.0.0.1")
                    .put("port", url.substringAfterLast(':'))
                    .put("server_protocol", "http")
                    .put("timezone", timezone.id)
                    .put("timestamp_now", now),
            )
    }

    private fun categories(name: String) = JSONArray(data.getJSONArray(name).objects().map {
        JSONObject().put("category_id", it.getString("id")).put("category_name", it.getString("name")).put("parent_id", 0)
    })

    private fun liveStream(channel: JSONObject) = JSONObject()
        .put("stream_id", channel.getString("id").toLong())
        .put("name", channel.getString("name"))
        .put("stream_type", "live")
        .put("stream_icon", "images/channel-${channel.getString("id")}.png")
        .put("epg_channel_id", channel.getString("epgChannelId"))
        .put("category_id", channel.getString("categoryId"))
        .put("tv_archive", if (channel.getInt("archiveDays") > 0) 1 else 0)
        .put("tv_archive_duration", channel.getInt("archiveDays"))

    private fun vodStream(movie: JSONObject) = JSONObject()
        .put("stream_id", movie.getString("id").toLong())
        .put("name", movie.getString("name"))
        .put("stream_type", "movie")
        .put("stream_icon", "images/movie-${movie.getString("id")}.png")
        .put("category_id", movie.getString("categoryId"))
        .put("rating", movie.getString("rating"))
        .put("year", movie.getString("year"))
        .put("container_extension", movie.getString("extension"))

    private fun vodInfo(movie: JSONObject) = JSONObject()
        .put(
            "info", JSONObject()
                .put("name", movie.getString("name"))
                .put("plot", movie.getString("plot"))
                .put("genre", movie.getString("genre"))
                .put("releasedate", movie.getString("releaseDate"))
                .put("rating", movie.getString("rating"))
                .put("duration", movie.getString("duration"))
                .put("director", movie.getString("director"))
                .put("cast", movie.getString("cast"))
                .put("movie_image", "$url/images/movie-${movie.getString("id")}.png"),
        )
        .put(
            "movie_data", JSONObject()
                .put("stream_id", movie.getString("id").toLong())
                .put("name", movie.getString("name"))
                .put("category_id", movie.getString("categoryId"))
                .put("container_extension", movie.getString("extension")),
        )

    private fun seriesItem(show: JSONObject) = JSONObject()
        .put("series_id", show.getString("id").toLong())
        .put("name", show.getString("name"))
        .put("cover", "images/series-${show.getString("id")}.png")
        .put("plot", show.getString("plot"))
        .put("genre", show.getString("genre"))
        .put("rating", show.getString("rating"))
        .put("releaseDate", show.getString("releaseDate"))
        .put("backdrop_path", JSONArray().put("images/series-${show.getString("id")}-backdrop.png"))
        .put("category_id", show.getString("categoryId"))

    private fun seriesInfo(show: JSONObject): JSONObject {
        val seasons = show.getJSONArray("seasons").objects()
        val episodes = JSONObject()
        seasons.forEach { season ->
            val number = season.getInt("number")
            episodes.put(number.toString(), JSONArray(season.getJSONArray("episodes").objects().map { episode ->
                JSONObject()
                    .put("id", episode.getString("id"))
                    .put("episode_num", episode.getInt("number"))
                    .put("title", episode.getString("title"))
                    .put("container_extension", episode.getString("extension"))
                    .put("season", number)
                    .put(
                        "info", JSONObject()
                            .put("plot", episode.getString("plot"))
                            .put("duration", episode.getString("duration"))
                            .put("movie_image", "$url/images/episode-${episode.getString("id")}.png"),
                    )
            }))
        }
        return JSONObject()
            .put("seasons", JSONArray(seasons.map { season ->
                JSONObject()
                    .put("season_number", season.getInt("number"))
                    .put("name", season.getString("name"))
                    .put("air_date", season.getString("airDate"))
                    .put("overview", season.getString("overview"))
                    .put("cover", "$url/images/season-${show.getString("id")}-${season.getInt("number")}.png")
            }))
            .put(
                "info", JSONObject()
                    .put("name", show.getString("name"))
                    .put("cover", "$url/images/series-${show.getString("id")}.png")
                    .put("plot", show.getString("plot"))
                    .put("genre", show.getString("genre"))
                    .put("rating", show.getString("rating"))
                    .put("releaseDate", show.getString("releaseDate"))
                    .put("director", show.getString("director"))
                    .put("cast", show.getString("cast"))
                    .put("episode_run_time", show.getString("episodeRunTime")),
            )
            .put("episodes", episodes)
    }

    // ---- programmes ----

    private class Programme(val title: String, val description: String, val start: Long, val stop: Long)

    /** The channel's schedule repeated from yesterday 00:00 UTC for four days, so it covers now and the 48 hours after it. */
    private fun schedule(channel: JSONObject): List<Programme> {
        val templates = channel.getJSONArray("schedule").objects()
        /**
         * The guide is not real listings but the channel's templates laid end to end from 00:00
         * UTC yesterday; for example, now = 1,000,000 gives from = 1,000,000 / 86,400 * 86,400 -
         * 86,400 = 864,000 and until = 1,209,600.
         */
        val from = nowSeconds() / 86_400 * 86_400 - 86_400
        val until = from + 4 * 86_400
        val programmes = ArrayList<Programme>()
        var start = from
        var index = 0
        while (start < until) {
            val template = templates[index++ % templates.size]
            val stop = start + template.getLong("minutes") * 60
            programmes += Programme(template.getString("title"), template.getString("description"), start, stop)
            start = stop
        }
        return programmes
    }

    private fun epgListings(programmes: List<Programme>) = JSONObject().put("epg_listings", JSONArray(programmes.map {
        // Title and description are sent Base64-encoded, as the app's EPG client expects of panels.
        JSONObject()
            .put("title", base64(it.title))
            .put("description", base64(it.description))
            .put("start_timestamp", it.start.toString())
            .put("stop_timestamp", it.stop.toString())
    }))

    private fun xmlTv(): String {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US).apply { timeZone = this@XtreamStandIn.timezone }
        return buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
            channels.forEach { channel ->
                append("  <channel id=\"${xml(channel.getString("epgChannelId"))}\"><display-name>")
                append(xml(channel.getString("name"))).append("</display-name></channel>\n")
            }
            channels.forEach { channel ->
                schedule(channel).forEach {
                    append("  <programme start=\"${format.format(it.start * 1000)}\" stop=\"${format.format(it.stop * 1000)}\"")
                    append(" channel=\"${xml(channel.getString("epgChannelId"))}\"><title>${xml(it.title)}</title>")
                    append("<desc>${xml(it.description)}</desc></programme>\n")
                }
            }
            append("</tv>\n")
        }
    }

    // ---- streams ----

    /** /live|movie|series/<username>/<password>/<id>.<extension> */
    private fun stream(request: Request, segments: List<String>) {
        if (segments[1] != username || segments[2] != password) return refuse(request)
        val id = segments[3].substringBeforeLast('.')
        val extension = segments[3].substringAfterLast('.', "")
        val item = when (segments[0]) {
            "live" -> channels.firstOrNull { it.getString("id") == id }?.takeIf { extension in setOf("ts", "m3u8") }
            "movie" -> movies.firstOrNull { it.getString("id") == id && it.getString("extension") == extension }
            else -> series.flatMap { it.getJSONArray("seasons").objects() }
                .flatMap { it.getJSONArray("episodes").objects() }
                .firstOrNull { it.getString("id") == id && it.getString("extension") == extension }
        }
        when {
            item == null -> request.respond(404, "Not found", "text/plain")
            // A live HLS playlist names the MPEG-TS stream of the same channel.
            extension == "m3u8" -> request.respond(
                200, "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n$id.ts\n", "application/vnd.apple.mpegurl",
            )
            // A live channel gets the single null packet and the response ends, where a real panel
            // keeps sending the channel for as long as the player reads.
            segments[0] == "live" -> request.respond(200, tsPacket, mediaTypes.getValue("ts"))
            else -> request.respond(200, media(extension, item.getString("duration")), mediaTypes.getValue(extension))
        }
    }

    /** /timeshift/<username>/<password>/<minutes>/<yyyy-MM-dd:HH-mm in the panel's zone>/<id>.ts */
    private fun timeshift(request: Request, segments: List<String>) {
        if (segments[1] != username || segments[2] != password) return refuse(request)
        val minutes = segments[3].toLongOrNull()
        val start = runCatching {
            SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = this@XtreamStandIn.timezone }
                .parse(segments[4]).time / 1000
        }.getOrNull()
        val channel = channels.firstOrNull { "${it.getString("id")}.ts" == segments[5] }
        val now = nowSeconds()
        // Only a finished stretch of a channel that keeps an archive, inside its archive days, can be replayed;
        // the end may pass now by the minute the app rounds up to.
        val archived = channel != null && minutes != null && minutes > 0 && start != null &&
            start >= now - channel.getInt("archiveDays") * 86_400L && start + minutes * 60 <= now + 60
        if (archived) request.respond(200, tsPacket, mediaTypes.getValue("ts"))
        else request.respond(404, "Not found", "text/plain")
    }

    private companion object {
        val mediaTypes = mapOf("ts" to "video/mp2t", "mp4" to "video/mp4", "mkv" to "video/x-matroska")

        /** A live or archived channel: one MPEG-TS null packet, after which the stream closes. */
        val tsPacket = byteArrayOf(0x47, 0x1F, 0xFF.toByte(), 0x10) + ByteArray(184) { 0xFF.toByte() }

        /**
         * A movie or episode: a stream of its running time ("hh:mm:ss") in its container, with a subtitle track
         * only, which a player plays on its own clock (see Mp4Stream).
         */
        fun media(extension: String, duration: String): ByteArray {
            // The running time "hh:mm:ss" is folded into milliseconds: "01:30:00" gives ((0 * 60 +
            // 1) * 60 + 30) * 60 + 0 = 5,400 seconds, which is 5,400,000 ms. The container built
            // from it carries no picture or sound, unlike a panel's real movie file.
            val runTimeMs = duration.split(':').fold(0L) { total, part -> total * 60 + part.toLong() } * 1000
            val subtitles = JSONObject().put("Type", "Subtitle").put("Language", "eng").put("Title", "English")
            return if (extension == "mkv") MatroskaStream.build(runTimeMs, listOf(subtitles)) else Mp4Stream.file(runTimeMs)
        }

        val pixel: ByteArray by lazy { image(1, 1, "png") }

        fun nowSeconds() = System.currentTimeMillis() / 1000

        fun base64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray(Charsets.UTF_8))

        fun xml(text: String) = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    }
}
