/*
 * Fetches upcoming football fixtures for one league from a remote JSON service, turns them into
 * SportsFixture records and caches each league's result in private shared preferences.
 * loadLeagueFixtures drives the flow: it reads the cache and returns it if it is under three hours
 * old. Otherwise it calls requestFirstSuccessful, parses the body with parseLeagueFixtures (which
 * uses parseFotMobDate for kickoffs) and writes the new snapshot back. If fetching or parsing
 * fails, the cached snapshot is returned flagged as stale, and the error reaches the caller only
 * when there is no cache. The league list comes from a fixed in-code list, not the network.
 */
package uk.co.belvalin.data.sports

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object SportsFixtureRepository {
    /**
     * readFixtureCache and writeFixtureCache share this preferences file name, so renaming it
     * leaves existing caches unread.
     */
    private const val PREFS_NAME = "belvalin_sports_fotmob"
    /**
     * 3 × 60 × 60 × 1000 = 10,800,000 ms. A cache younger than this is served without a request.
     * An older cache is still used as the fallback when fetching fails.
     */
    private const val FIXTURE_CACHE_MAX_AGE_MS = 3 * 60 * 60 * 1000L
    /**
     * Sets the far end of the kept window in parseLeagueFixtures: 14 days is 1,209,600,000 ms
     * after now.
     */
    private const val FIXTURE_LOOK_AHEAD_DAYS = 14L
    // The belvalin.sports.url and belvalin.sports.logo.url system properties point fixtures and
    // logos at another server (a stand-in on this machine); they are read on each use.
    private val FOTMOB_BASE_URL: String
        get() = System.getProperty("belvalin.sports.url")?.trimEnd('/') ?: "https://www.fotmob.com"
    /**
     * Like the base URL, this is read on every access, so logo URLs built before and after the
     * property changes can differ.
     */
    private val FOTMOB_IMAGE_BASE_URL: String
        get() = System.getProperty("belvalin.sports.logo.url")?.trimEnd('/') ?: "https://images.fotmob.com"
    /**
     * Combined with a league id and ".png" to form league logo URLs, both here and in
     * parseLeagueFixtures.
     */
    private val FOTMOB_LOGO_BASE_URL: String get() = "$FOTMOB_IMAGE_BASE_URL/image_resources/logo/leaguelogo"
    /**
     * Combined with a team id and ".png" when parsing, only for team ids above zero.
     */
    private val FOTMOB_TEAM_LOGO_BASE_URL: String get() = "$FOTMOB_IMAGE_BASE_URL/image_resources/logo/teamlogo"

    data class SportsLeague(
        val id: Int,
        val name: String,
        val country: String,
        val countryCode: String?,
        val pageUrl: String?,
        val international: Boolean
    ) {
        /**
         * This is computed on each read from id and the current image base, so it is not stored
         * and plays no part in data-class equality.
         */
        val logoUrl: String get() = "$FOTMOB_LOGO_BASE_URL/$id.png"
    }

    /**
     * Fixtures parsed from the network get ids of the form "fotmob:<league id>:<match id>" and a
     * statusState of "in" or "pre". Fixtures read from the cache carry whatever strings were
     * stored.
     */
    data class SportsFixture(
        val id: String,
        val competitionId: Int,
        val competition: String,
        val competitionLogoUrl: String?,
        val homeTeam: String,
        val awayTeam: String,
        val homeAbbreviation: String?,
        val awayAbbreviation: String?,
        val homeTeamLogoUrl: String?,
        val awayTeamLogoUrl: String?,
        val kickoffUtcMillis: Long,
        val statusText: String,
        val statusState: String
    ) {
        /**
         * For example, "Home FC" and "Away FC" give "Home FC v Away FC".
         */
        val displayName: String get() = "$homeTeam v $awayTeam"
    }

    data class LeagueSnapshot(
        val leagues: List<SportsLeague>,
        val loadedAtMillis: Long,
        val usingStaleCache: Boolean = false
    )

    /**
     * usingStaleCache is set to true only by loadLeagueFixtures, when a fetch failed and the
     * cached snapshot was returned instead.
     */
    data class FixtureSnapshot(
        val league: SportsLeague,
        val fixtures: List<SportsFixture>,
        val loadedAtMillis: Long,
        val usingStaleCache: Boolean = false
    )

    /**
     * One client is shared by all requests. callTimeout caps each call at 25 s, and
     * requestFirstSuccessful can make two calls in a row, so one refresh can take about 50 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Every entry has a null countryCode, so loadLeagueFixtures never adds ccode3 for these
     * leagues. Three UEFA entries are marked international.
     */
    private val curatedLeagues = listOf(
        SportsLeague(47, "Premier League", "England", null, null, false),
        SportsLeague(48, "EFL Championship", "England", null, null, false),
        SportsLeague(108, "EFL League One", "England", null, null, false),
        SportsLeague(109, "EFL League Two", "England", null, null, false),
        SportsLeague(64, "Scottish Premiership", "Scotland", null, null, false),
        SportsLeague(42, "UEFA Champions League", "UEFA", null, null, true),
        SportsLeague(73, "UEFA Europa League", "UEFA", null, null, true),
        SportsLeague(10216, "UEFA Conference League", "UEFA", null, null, true),
        SportsLeague(87, "La Liga", "Spain", null, null, false),
        SportsLeague(54, "Bundesliga", "Germany", null, null, false),
        SportsLeague(55, "Serie A", "Italy", null, null, false),
        SportsLeague(53, "Ligue 1", "France", null, null, false),
        SportsLeague(57, "Eredivisie", "Netherlands", null, null, false),
        SportsLeague(40, "Belgian Pro League", "Belgium", null, null, false),
        SportsLeague(61, "Liga Portugal", "Portugal", null, null, false),
        SportsLeague(130, "MLS", "United States", null, null, false),
        SportsLeague(71, "Turkish Super Lig", "Türkiye", null, null, false),
        SportsLeague(536, "Saudi Pro League", "Saudi Arabia", null, null, false)
    )

    /**
     * Returns the fixed curated list stamped with the current time, without touching the network
     * or the cache, and as written always succeeds.
     */
    suspend fun loadEuropeanLeagues(
        context: Context,
        forceRefresh: Boolean = false
    ): Result<LeagueSnapshot> = withContext(Dispatchers.IO) {
        context.applicationContext
        Result.success(
            LeagueSnapshot(
                leagues = curatedLeagues,
                loadedAtMillis = System.currentTimeMillis(),
                usingStaleCache = false
            )
        )
    }

    /**
     * The cache is read before the freshness check so the same snapshot can serve as the stale
     * fallback if the request fails.
     */
    suspend fun loadLeagueFixtures(
        context: Context,
        league: SportsLeague,
        forceRefresh: Boolean = false
    ): Result<FixtureSnapshot> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val cached = readFixtureCache(appContext, league)
        val now = System.currentTimeMillis()
        // Example: a cache loaded 2 h ago gives 7,200,000 < 10,800,000, so it is returned as is.
        // forceRefresh skips this check but not the fallback.
        if (!forceRefresh && cached != null && now - cached.loadedAtMillis < FIXTURE_CACHE_MAX_AGE_MS) {
            return@withContext Result.success(cached)
        }

        // If fetching, parsing or caching throws, recoverCatching returns the cached snapshot with
        // usingStaleCache set. With no cache it rethrows, so the Result is a failure carrying the
        // original error.
        runCatching {
            // id is always sent. ccode3 is added only for a non-international league whose country
            // code is not blank after trimming.
            val params = mutableMapOf("id" to league.id.toString())
            league.countryCode
                ?.trim()
                ?.takeIf { it.isNotBlank() && !league.international }
                ?.let { params["ccode3"] = it }

            // The two paths are tried in this order with the same query; the first 2xx response
            // with a non-blank body wins.
            val body = requestFirstSuccessful(
                attempts = listOf(
                    "/api/data/leagues" to params,
                    "/api/leagues" to params
                )
            )
            val fixtures = parseLeagueFixtures(body, league)
            // The cache is written only after parsing succeeds, and it gets the same now that the
            // freshness check used.
            FixtureSnapshot(league, fixtures, now).also { snapshot ->
                writeFixtureCache(appContext, snapshot)
            }
        }.recoverCatching { throwable ->
            cached?.copy(usingStaleCache = true) ?: throw throwable
        }
    }

    /**
     * Each attempt's error replaces the previous one, so a final failure reports the last path's
     * error. An empty attempts list throws the generic unavailable error.
     */
    private fun requestFirstSuccessful(attempts: List<Pair<String, Map<String, String>>>): String {
        var lastError: Throwable? = null

        for ((path, params) in attempts) {
            val result = runCatching {
                val urlBuilder = "$FOTMOB_BASE_URL$path".toHttpUrl().newBuilder()
                params.forEach { (key, value) -> urlBuilder.addQueryParameter(key, value) }

                val request = Request.Builder()
                    .url(urlBuilder.build())
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36")
                    .header("Accept", "application/json, text/plain, */*")
                    .header("Referer", "https://www.fotmob.com/")
                    .get()
                    .build()

                // use closes the response on every path. A non-2xx code or a blank body throws
                // inside runCatching, which sends the loop on to the next attempt.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("Football service returned HTTP ${response.code}.")
                    response.body?.string().orEmpty().takeIf { it.isNotBlank() }
                        ?: throw IllegalStateException("Football service returned an empty response.")
                }
            }

            if (result.isSuccess) return result.getOrThrow()
            lastError = result.exceptionOrNull()
        }

        throw lastError ?: IllegalStateException("Football service is unavailable.")
    }

    /**
     * Skips entries that are not objects, or that lack a positive id, a parseable kickoff in the
     * window, or both team names. Finished and cancelled matches are dropped as well.
     */
    private fun parseLeagueFixtures(body: String, league: SportsLeague): List<SportsFixture> {
        val root = JSONObject(body)
        val details = root.optJSONObject("details")
        // The service's league name is preferred; if it is missing or blank, the requested
        // league's name is used.
        val displayLeague = details?.optString("name")?.trim().orEmpty().ifBlank { league.name }
        // optInt falls back to league.id when id is missing, and takeIf also replaces zero or a
        // negative value with league.id.
        val displayLeagueId = details?.optInt("id", league.id)?.takeIf { it > 0 } ?: league.id
        // Matches are looked for in fixtures.allMatches, then fixtures.matches, then a top-level
        // matches; if none exists the result is an empty list.
        val fixtures = root.optJSONObject("fixtures")
        val matches = fixtures?.optJSONArray("allMatches")
            ?: fixtures?.optJSONArray("matches")
            ?: root.optJSONArray("matches")
            ?: JSONArray()

        // Keep matches that kicked off up to four hours ago, through the look-ahead window.
        val now = System.currentTimeMillis()
        // 4 × 60 × 60 × 1000 = 14,400,000 ms before now.
        val start = now - 4L * 60L * 60L * 1000L
        val end = now + FIXTURE_LOOK_AHEAD_DAYS * 24L * 60L * 60L * 1000L

        // Duplicate ids keep their first occurrence. The result is sorted by kickoff, and fixtures
        // with the same kickoff are ordered by home team name.
        return buildList {
            for (index in 0 until matches.length()) {
                val item = matches.optJSONObject(index) ?: continue
                val matchId = item.optLong("id", 0L)
                // optLong gives 0 for a missing id, so such entries are skipped too.
                if (matchId <= 0L) continue

                val status = item.optJSONObject("status") ?: JSONObject()
                if (status.optBoolean("finished", false) || status.optBoolean("cancelled", false)) continue

                val kickoff = parseFotMobDate(status.optString("utcTime")) ?: continue
                // Both bounds are inclusive: a kickoff exactly 4 h ago or exactly 14 days ahead is
                // kept.
                if (kickoff < start || kickoff > end) continue

                val home = item.optJSONObject("home") ?: continue
                val away = item.optJSONObject("away") ?: continue
                // longName is preferred; name is used when longName is missing or blank.
                val homeTeam = home.optString("longName").ifBlank { home.optString("name") }.trim()
                val awayTeam = away.optString("longName").ifBlank { away.optString("name") }.trim()
                if (homeTeam.isBlank() || awayTeam.isBlank()) continue

                val started = status.optBoolean("started", false)
                val reason = status.optJSONObject("reason")
                // The long reason text is preferred, then the short one; with no reason object the
                // text is empty.
                val statusText = reason?.optString("long").orEmpty().ifBlank { reason?.optString("short").orEmpty() }.trim()
                // A match that has started becomes "in", otherwise "pre".
                val statusState = if (started) "in" else "pre"

                add(
                    SportsFixture(
                        id = "fotmob:$displayLeagueId:$matchId",
                        competitionId = displayLeagueId,
                        competition = displayLeague,
                        competitionLogoUrl = "$FOTMOB_LOGO_BASE_URL/$displayLeagueId.png",
                        homeTeam = homeTeam,
                        awayTeam = awayTeam,
                        homeAbbreviation = home.optString("shortName").ifBlank { home.optString("name") }.trim().takeIf { it.isNotBlank() },
                        awayAbbreviation = away.optString("shortName").ifBlank { away.optString("name") }.trim().takeIf { it.isNotBlank() },
                        homeTeamLogoUrl = home.optInt("id", 0).takeIf { it > 0 }?.let { "$FOTMOB_TEAM_LOGO_BASE_URL/$it.png" },
                        awayTeamLogoUrl = away.optInt("id", 0).takeIf { it > 0 }?.let { "$FOTMOB_TEAM_LOGO_BASE_URL/$it.png" },
                        kickoffUtcMillis = kickoff,
                        statusText = statusText,
                        statusState = statusState
                    )
                )
            }
        }.distinctBy { it.id }.sortedWith(compareBy<SportsFixture> { it.kickoffUtcMillis }.thenBy { it.homeTeam })
    }

    /**
     * Tries three patterns in turn: Z with milliseconds, Z with whole seconds, and an explicit
     * offset. With the offset pattern the offset in the text overrides the UTC default. Returns
     * null for blank text or when no pattern parses.
     */
    private fun parseFotMobDate(raw: String): Long? {
        if (raw.isBlank()) return null
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )
        for (pattern in formats) {
            val parsed = runCatching {
                // A new formatter is built for each attempt because SimpleDateFormat is not
                // thread-safe and this runs on IO threads.
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(raw)
            }.getOrNull()
            if (parsed != null) return parsed.time
        }
        return null
    }

    /**
     * Keys are per league id. Changing the version suffix makes entries stored under the old keys
     * unreadable here.
     */
    private fun fixtureJsonKey(leagueId: Int) = "league_${leagueId}_fixtures_json_v2"
    private fun fixtureTimeKey(leagueId: Int) = "league_${leagueId}_fixtures_time_v2"

    /**
     * Returns null when the JSON or the timestamp is missing, when the timestamp is zero or less,
     * or when the stored text is not a JSON array. Missing fields fall back to the league's values
     * or to empty strings.
     */
    private fun readFixtureCache(context: Context, league: SportsLeague): FixtureSnapshot? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val rawJson = prefs.getString(fixtureJsonKey(league.id), null) ?: return null
        val loadedAt = prefs.getLong(fixtureTimeKey(league.id), 0L)
        if (loadedAt <= 0L) return null
        return runCatching {
            val array = JSONArray(rawJson)
            val fixtures = buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        SportsFixture(
                            id = item.optString("id"),
                            competitionId = item.optInt("competitionId", league.id),
                            competition = item.optString("competition").ifBlank { league.name },
                            competitionLogoUrl = item.optString("competitionLogoUrl").ifBlank { league.logoUrl },
                            homeTeam = item.optString("homeTeam"),
                            awayTeam = item.optString("awayTeam"),
                            homeAbbreviation = item.optString("homeAbbreviation").takeIf { it.isNotBlank() },
                            awayAbbreviation = item.optString("awayAbbreviation").takeIf { it.isNotBlank() },
                            homeTeamLogoUrl = item.optString("homeTeamLogoUrl").takeIf { it.isNotBlank() },
                            awayTeamLogoUrl = item.optString("awayTeamLogoUrl").takeIf { it.isNotBlank() },
                            kickoffUtcMillis = item.optLong("kickoffUtcMillis"),
                            statusText = item.optString("statusText"),
                            statusState = item.optString("statusState")
                        )
                    )
                }
            }
            // The stored load time, not the read time, is kept so that loadLeagueFixtures can
            // judge freshness.
            FixtureSnapshot(league, fixtures, loadedAt, usingStaleCache = false)
        }.getOrNull()
    }

    /**
     * Null strings are stored as "". When read back, a blank abbreviation or team logo becomes
     * null again, while a blank competition logo becomes league.logoUrl.
     */
    private fun writeFixtureCache(context: Context, snapshot: FixtureSnapshot) {
        val array = JSONArray()
        snapshot.fixtures.forEach { fixture ->
            array.put(
                JSONObject()
                    .put("id", fixture.id)
                    .put("competitionId", fixture.competitionId)
                    .put("competition", fixture.competition)
                    .put("competitionLogoUrl", fixture.competitionLogoUrl.orEmpty())
                    .put("homeTeam", fixture.homeTeam)
                    .put("awayTeam", fixture.awayTeam)
                    .put("homeAbbreviation", fixture.homeAbbreviation.orEmpty())
                    .put("awayAbbreviation", fixture.awayAbbreviation.orEmpty())
                    .put("homeTeamLogoUrl", fixture.homeTeamLogoUrl.orEmpty())
                    .put("awayTeamLogoUrl", fixture.awayTeamLogoUrl.orEmpty())
                    .put("kickoffUtcMillis", fixture.kickoffUtcMillis)
                    .put("statusText", fixture.statusText)
                    .put("statusState", fixture.statusState)
            )
        }
        // Both keys go into one edit, so they are committed together; apply writes to disk
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(fixtureJsonKey(snapshot.league.id), array.toString())
            .putLong(fixtureTimeKey(snapshot.league.id), snapshot.loadedAtMillis)
            .apply()
    }
}
