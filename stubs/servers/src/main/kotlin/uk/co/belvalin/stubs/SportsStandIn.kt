// Stand-in for the public football site SportsFixtureRepository reads: a league's details and matches under
// /api/data/leagues?id= (and the /api/leagues fallback), and league and team logos under /image_resources/logo/,
// answered from sports/leagues.json. Kick-offs are laid out around the current hour, so fixtures never go stale.
package uk.co.belvalin.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * league() finds the league by the id query and maps each match through match(). match() floors
 * the clock to the hour and adds kickoffHours, so -2 at 14:37 UTC gives 12:00:00.000Z. logo()
 * takes only <id>.png names whose id is a known league or a team found in some match, and serves
 * the same blank 16x16 PNG for all of them.
 */
class SportsStandIn(port: Int = 0) : StandInServer(port) {
    private val leagues = JSONObject(resource("sports/leagues.json")).getJSONArray("leagues").objects()
    private val teamIds: Set<Int> = leagues.flatMap { it.getJSONArray("matches").objects() }
        .flatMap { listOf(it.getJSONObject("home").getInt("id"), it.getJSONObject("away").getInt("id")) }
        .toSet()

    override fun handle(request: Request) {
        val segments = request.path.trim('/').split('/')
        when {
            request.path == "/api/data/leagues" || request.path == "/api/leagues" -> league(request)
            segments.size == 4 && segments[0] == "image_resources" && segments[1] == "logo" -> logo(request, segments)
            else -> request.respond(404, "{}")
        }
    }

    private fun league(request: Request) {
        val league = leagues.firstOrNull { it.getInt("id").toString() == request.query["id"] }
            ?: return request.respond(404, JSONObject().put("error", "Unknown league").toString())
        val body = JSONObject()
            .put("details", JSONObject().put("id", league.getInt("id")).put("name", league.getString("name")))
            .put("fixtures", JSONObject().put("allMatches", JSONArray(league.getJSONArray("matches").objects().map(::match))))
        request.respond(200, body.toString())
    }

    private fun match(match: JSONObject): JSONObject {
        val hour = System.currentTimeMillis() / 3_600_000L * 3_600_000L
        val kickoff = hour + match.getLong("kickoffHours") * 3_600_000L
        val status = JSONObject()
            .put("utcTime", utcFormat().format(kickoff))
            .put("started", match.optBoolean("started"))
            .put("finished", match.optBoolean("finished"))
            .put("cancelled", match.optBoolean("cancelled"))
        match.optJSONObject("reason")?.let { status.put("reason", it) }
        return JSONObject()
            .put("id", match.getLong("id"))
            .put("home", match.getJSONObject("home"))
            .put("away", match.getJSONObject("away"))
            .put("status", status)
    }

    /** /image_resources/logo/leaguelogo|teamlogo/<id>.png, for the leagues and teams in the data file. */
    private fun logo(request: Request, segments: List<String>) {
        val id = segments[3].removeSuffix(".png").takeIf { segments[3].endsWith(".png") }?.toIntOrNull()
        val known = when (segments[2]) {
            "leaguelogo" -> leagues.any { it.getInt("id") == id }
            "teamlogo" -> id in teamIds
            else -> false
        }
        if (known) request.respond(200, logoImage, "image/png") else request.respond(404, "Not found", "text/plain")
    }

    private companion object {
        fun utcFormat() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }

        val logoImage: ByteArray by lazy {
            ByteArrayOutputStream().also { ImageIO.write(BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", it) }
                .toByteArray()
        }

        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    }
}
