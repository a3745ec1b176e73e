/*
 * Matches a sports fixture to live provider channels by normalising team names, stream names and
 * guide text into lowercase single-spaced words, then testing whole-word phrases. Team aliases
 * come from the full name, a club-word-stripped form, the abbreviation and a fixed alias table.
 * Guide programmes inside the kick-off window are scored and kept when they reach the minimum
 * score, and streams named after both teams become fixed-confidence direct matches. Helpers rank
 * and cap the streams worth probing for guide data, copy matches onto streams sharing an EPG
 * channel id, and merge lists by keeping the best match per stream id. Finished resolutions are
 * cached under a lock, keyed by account and fixture, with age limits and oldest-first eviction.
 */
package uk.co.belvalin.data.sports

import android.content.Context
import java.text.Normalizer
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * Finds live channels from the configured Xtream provider that carry a given fixture, by matching
 * stream names and guide programmes against the fixture's team names.
 */
object SportsChannelResolver {
    enum class Availability {
        READY,
        OUTSIDE_GUIDE_WINDOW,
    }

    /**
     * resolve reports a cache hit to onProgress as COMPLETE, and Resolution defaults to COMPLETE
     * when no stage is given.
     */
    enum class ScanStage {
        TARGETED,
        PROVIDER_WIDE,
        COMPLETE,
    }

    /**
     * targetedChannels defaults to scannedChannels when not given; fromCache is reset to false
     * whenever a resolution is written to the cache.
     */
    data class Resolution(
        val fixture: SportsFixtureRepository.SportsFixture,
        val matches: List<ChannelMatch>,
        val scannedChannels: Int,
        val epgChannels: Int,
        val availability: Availability,
        val loadedAtMillis: Long,
        val durationMs: Long,
        val fromCache: Boolean = false,
        val scanStage: ScanStage = ScanStage.COMPLETE,
        val targetedChannels: Int = scannedChannels,
    )

    /**
     * confidence is the scoreProgramme result, 140 for a direct stream-name match, or one less
     * than the source match for an equivalent EPG channel copy.
     */
    data class ChannelMatch(
        val stream: XtreamStream,
        val programme: XtreamEpgProgramme,
        val confidence: Int,
    )

    /**
     * Runs on the Default dispatcher, and runCatching turns any exception, including one rethrown
     * from resolveSportsChannels, into a failed Result rather than letting it propagate.
     */
    suspend fun resolve(
        context: Context,
        session: XtreamSession,
        fixture: SportsFixtureRepository.SportsFixture,
        forceRefresh: Boolean = false,
        allowProviderWideScan: Boolean = false,
        onProgress: suspend (Resolution) -> Unit = {},
    ): Result<Resolution> = withContext(Dispatchers.Default) {
        runCatching {
            // The key includes server, username and managed provider id, so the same fixture under
            // another account is cached separately.
            val key = resolutionCacheKey(session, fixture)
            val now = System.currentTimeMillis()
            if (!forceRefresh) {
                // On a hit onProgress is called exactly once, before the cached value returns, and
                // no scan runs.
                readCachedResolution(key, now)?.let { cached ->
                    onProgress(
                        cached.copy(
                            fromCache = true,
                            loadedAtMillis = now,
                            scanStage = ScanStage.COMPLETE,
                        ),
                    )
                    // loadedAtMillis is refreshed to the read time; scanStage keeps whatever value
                    // was stored.
                    return@runCatching cached.copy(fromCache = true, loadedAtMillis = now)
                }
            }

            // A forced refresh skips only the cache read; its result still replaces the cached
            // entry below.
            val resolution = resolveSportsChannels(
                session = session,
                fixture = fixture,
                forceRefresh = forceRefresh,
                allowProviderWideScan = allowProviderWideScan,
                context = context,
                onProgress = onProgress,
            ).getOrThrow()
            writeCachedResolution(key, resolution)
            resolution
        }
    }

    /**
     * The lowest base score in scoreProgramme is 82, so a programme naming neither team in its
     * title needs bonuses to pass: 82 + 20 for overlapping kick-off gives 102 and passes, while 82
     * + 12 gives 94 and is dropped.
     */
    private const val MINIMUM_MATCH_SCORE = 100
    // Programmes are considered from 90 minutes before kick-off until four hours after it.
    private const val PROGRAMME_EARLY_WINDOW_SECONDS = 90L * 60L
    /**
     * With kick-off at 15:00 the window runs from 13:30 to 19:00 in epoch seconds.
     */
    private const val PROGRAMME_LATE_WINDOW_SECONDS = 4L * 60L * 60L
    private const val GUIDE_LOOK_AHEAD_MS = 24L * 60L * 60L * 1000L
    /**
     * Upper bound on the streams buildTargetedFastStreams returns, applied across all of its
     * category passes.
     */
    private const val MAX_TARGETED_NETWORK_CANDIDATES = 32

    private const val MAX_CACHED_FIXTURES = 40
    private const val MATCH_CACHE_MAX_AGE_MS = 30L * 60L * 1000L
    /**
     * Empty results expire after 10 minutes rather than 30.
     */
    private const val EMPTY_MATCH_CACHE_MAX_AGE_MS = 10L * 60L * 1000L
    private const val RECENT_FIXTURE_GRACE_MS = 4L * 60L * 60L * 1000L
    /**
     * Distances are measured between the start positions of the two teams' alias occurrences in
     * the programme text.
     */
    private const val STRONG_TEAM_PAIR_DISTANCE_CHARS = 64
    private const val MAX_TEAM_PAIR_DISTANCE_CHARS = 180
    /**
     * cachedAtMillis is the write time that readCachedResolution compares against the maximum age.
     */
    internal data class CachedResolution(
        val resolution: Resolution,
        val cachedAtMillis: Long,
    )

    /**
     * Guards every read and write of resolutionCache, since resolve runs on shared Default
     * dispatcher threads.
     */
    internal val resolutionCacheLock = Any()
    /**
     * LinkedHashMap keeps insertion order, and rewriting an existing key does not move it, so
     * eviction removes the earliest first-inserted key.
     */
    internal val resolutionCache = LinkedHashMap<String, CachedResolution>()

    /**
     * channelsWithGuideCount counts streams with any guide programme at all, whether or not one
     * falls inside the kick-off window.
     */
    internal data class MatchPassResult(
        val matches: List<ChannelMatch>,
        val channelsWithGuideCount: Int,
    )

    /**
     * Yields at most one match per stream: its highest-scoring programme inside the window that
     * reaches MINIMUM_MATCH_SCORE.
     */
    internal fun matchStreamsToFixture(
        streams: List<XtreamStream>,
        guide: Map<String, List<XtreamEpgProgramme>>,
        fixture: SportsFixtureRepository.SportsFixture,
    ): MatchPassResult {
        val homeAliases = teamAliases(fixture.homeTeam, fixture.homeAbbreviation)
        val awayAliases = teamAliases(fixture.awayTeam, fixture.awayAbbreviation)
        // Aliases shared by both teams cannot tell them apart, so they are ignored unless a team
        // has no other alias left.
        val sharedAliases = homeAliases intersect awayAliases
        /**
         * If every home alias is also an away alias, the full set is used again so the team can
         * still be found.
         */
        val homeSpecificAliases = (homeAliases - sharedAliases).ifEmpty { homeAliases }
        val awaySpecificAliases = (awayAliases - sharedAliases).ifEmpty { awayAliases }
        /**
         * Integer division drops the millisecond remainder, so kick-off is rounded down to the
         * whole second.
         */
        val kickoffSeconds = fixture.kickoffUtcMillis / 1000L
        val windowStart = kickoffSeconds - PROGRAMME_EARLY_WINDOW_SECONDS
        val windowEnd = kickoffSeconds + PROGRAMME_LATE_WINDOW_SECONDS

        var channelsWithGuide = 0
        val scored = streams.mapNotNull { stream ->
            val programmes = guide[stream.id].orEmpty()
            if (programmes.isNotEmpty()) {
                // Counted before the window filter, so a stream whose programmes all lie outside
                // the window still counts.
                channelsWithGuide += 1
            }
            // Keeps programmes that overlap the window at all, inclusive at both ends; with the
            // window 13:30 to 19:00, a programme ending exactly at 13:30 is still scored.
            programmes.asSequence()
                .filter { programme ->
                    programme.endEpochSeconds >= windowStart &&
                        programme.startEpochSeconds <= windowEnd
                }
                .mapNotNull { programme ->
                    scoreProgramme(programme, kickoffSeconds, homeSpecificAliases, awaySpecificAliases)
                        ?.takeIf { confidence -> confidence >= MINIMUM_MATCH_SCORE }
                        ?.let { confidence -> ChannelMatch(stream, programme, confidence) }
                }
                .maxByOrNull { it.confidence }
        }

        /**
         * distinctBy keeps the first entry per stream id, then the list is ordered by confidence
         * descending and by lowercase name for ties.
         */
        return MatchPassResult(
            matches = scored
                .distinctBy { it.stream.id }
                .sortedWith(compareByDescending<ChannelMatch> { it.confidence }.thenBy { it.stream.name.lowercase() }),
            channelsWithGuideCount = channelsWithGuide
        )
    }

    /**
     * Needs both a home alias and an away alias as whole words in the normalised stream name;
     * guide data is not consulted.
     */
    internal fun directStreamMatches(
        streams: List<XtreamStream>,
        fixture: SportsFixtureRepository.SportsFixture,
        homeAliases: Set<String>,
        awayAliases: Set<String>,
    ): List<ChannelMatch> {
        // Used only to place the synthetic programme from 30 minutes before kick-off to three
        // hours after it.
        val kickoffSeconds = fixture.kickoffUtcMillis / 1000L
        return streams
            .asSequence()
            .filter { stream ->
                val normalized = normalise(stream.name)
                // The confidence of 140 is above the highest guide score of 130 (100 + 10 + 20),
                // so a direct match wins any merge with a guide match for the same stream.
                containsAnyAlias(normalized, homeAliases) && containsAnyAlias(normalized, awayAliases)
            }
            .map { stream ->
                ChannelMatch(
                    stream = stream,
                    programme = XtreamEpgProgramme(
                        title = stream.name,
                        // A stream named after the event gets a synthetic programme covering the
                        // expected event window.
                        description = "Direct event channel match",
                        startEpochSeconds = kickoffSeconds - (30L * 60L),
                        endEpochSeconds = kickoffSeconds + (3L * 60L * 60L)
                    ),
                    confidence = 140
                )
            }
            .distinctBy { it.stream.id }
            .sortedBy { it.stream.name.lowercase() }
            .toList()
    }

    /**
     * On equal confidence maxByOrNull returns the first entry, so a match from the first list wins
     * ties.
     */
    internal fun mergeMatches(
        first: List<ChannelMatch>,
        second: List<ChannelMatch>,
    ): List<ChannelMatch> = (first + second)
        .groupBy { it.stream.id }
        .values
        .mapNotNull { group -> group.maxByOrNull { it.confidence } }
        .sortedWith(compareByDescending<ChannelMatch> { it.confidence }.thenBy { it.stream.name.lowercase() })

    /**
     * True when any general sports term appears in the category, name or EPG id; otherwise only a
     * stream whose name mentions both teams qualifies.
     */
    internal fun isLikelySportsStream(
        stream: XtreamStream,
        categoryName: String,
        homeAliases: Set<String>,
        awayAliases: Set<String>,
    ): Boolean {
        val category = normalise(categoryName)
        val name = normalise(stream.name)
        val text = "$category $name ${normalise(stream.epgChannelId.orEmpty())}"
        if (sportsDiscoveryTerms.any { containsPhrase(text, it) }) return true
        return containsAnyAlias(name, homeAliases) && containsAnyAlias(name, awayAliases)
    }

    /**
     * Ranks a stream by how strongly its name, guide channel id and category suggest it carries
     * the fixture, so the bounded scan checks the most promising channels first.
     */
    internal fun sportsDiscoveryPriority(
        stream: XtreamStream,
        categoryName: String,
        homeAliases: Set<String>,
        awayAliases: Set<String>,
    ): Int {
        // Bonuses add up; for example the name "sky sports main event" in a "sports" category
        // scores 2,000 for "event", 1,000 for "sky sports" and 150 for the category, giving 3,150.
        val category = normalise(categoryName)
        val name = normalise(stream.name)
        val channel = normalise(stream.epgChannelId.orEmpty())
        val streamText = "$name $channel"
        var score = 0
        // A name mentioning both teams gets 10,000, more than all other bonuses combined (4,050),
        // so such streams always sort first.
        if (containsAnyAlias(name, homeAliases) && containsAnyAlias(name, awayAliases)) score += 10_000
        if (eventDiscoveryTerms.any { containsPhrase(streamText, it) }) score += 2_000
        if (broadcasterDiscoveryTerms.any { containsPhrase(streamText, it) }) score += 1_000
        if (footballDiscoveryTerms.any { containsPhrase(streamText, it) }) score += 600
        if (footballDiscoveryTerms.any { containsPhrase(category, it) }) score += 300
        // Category "sport" or "sports" adds 150 only once, even when both words appear.
        if (containsPhrase(category, "sport") || containsPhrase(category, "sports")) score += 150
        return score
    }

    /**
     * Picks how many short-EPG entries to request for a fixture, larger the further away kick-off is.
     */
    internal fun shortEpgLimitForFixture(
        kickoffUtcMillis: Long,
        nowMillis: Long,
    ): Int {
        // A kick-off already in the past clamps to zero hours and gets 24 entries; the division
        // floors, so 17 hours 59 minutes counts as 17 and gets 72.
        val hoursUntilKickoff = (kickoffUtcMillis - nowMillis).coerceAtLeast(0L) / (60L * 60L * 1000L)
        return when {
            hoursUntilKickoff >= 18L -> 96
            hoursUntilKickoff >= 10L -> 72
            hoursUntilKickoff >= 4L -> 48
            else -> 24
        }
    }

    /**
     * Direct name matches are excluded because they already have a synthetic programme and need no
     * guide probe.
     */
    internal fun buildTargetedFastStreams(
        streams: List<XtreamStream>,
        categoryNamesById: Map<String, String>,
        homeAliases: Set<String>,
        awayAliases: Set<String>,
        directMatchStreamIds: Set<String>,
    ): List<XtreamStream> {
        // Stable descending sort by sportsDiscoveryPriority; each later pass filters this ordered
        // list, so priority order holds within every category.
        val prioritizedSurfaceStreams = streams
            .asSequence()
            .filterNot { directMatchStreamIds.contains(it.id) }
            .sortedByDescending { stream ->
                sportsDiscoveryPriority(
                    stream = stream,
                    categoryName = categoryNamesById[stream.categoryId].orEmpty(),
                    homeAliases = homeAliases,
                    awayAliases = awayAliases,
                )
            }
            .toList()

        // Fill the bounded candidate budget in order: broadcaster channels, football channels,
        // event channels, then the remaining streams by priority. Streams sharing a guide channel
        // id are only taken once.
        val selected = LinkedHashMap<String, XtreamStream>()
        // limit counts only streams newly added in this pass, while the overall cap of 32 also
        // stops the loop; a stream whose key is already taken costs neither.
        fun addCandidates(candidates: List<XtreamStream>, limit: Int) {
            var added = 0
            for (stream in candidates) {
                if (selected.size >= MAX_TARGETED_NETWORK_CANDIDATES || added >= limit) break
                // Streams sharing a usable EPG channel id share a key, so only the first-ranked
                // one is probed for that guide channel.
                val key = epgProbeKey(stream)
                if (!selected.containsKey(key)) {
                    selected[key] = stream
                    added += 1
                }
            }
        }

        // Up to 20 broadcaster, 6 football and 4 event streams fill 30 of the 32 places; the final
        // pass tops up from the whole ranked list, including anything the filtered passes skipped.
        addCandidates(
            prioritizedSurfaceStreams.filter { isBroadcasterDiscoveryStream(it, categoryNamesById[it.categoryId].orEmpty()) },
            limit = 20,
        )
        addCandidates(
            prioritizedSurfaceStreams.filter { isFootballDiscoveryStream(it, categoryNamesById[it.categoryId].orEmpty()) },
            limit = 6,
        )
        addCandidates(
            prioritizedSurfaceStreams.filter { isEventDiscoveryStream(it, categoryNamesById[it.categoryId].orEmpty()) },
            limit = 4,
        )
        addCandidates(prioritizedSurfaceStreams, limit = MAX_TARGETED_NETWORK_CANDIDATES)

        return selected.values.take(MAX_TARGETED_NETWORK_CANDIDATES)
    }

    /**
     * Matches the terms against category, name and EPG id joined by spaces, so a term found in any
     * one of them counts.
     */
    private fun isBroadcasterDiscoveryStream(stream: XtreamStream, categoryName: String): Boolean {
        val category = normalise(categoryName)
        val name = normalise(stream.name)
        val text = listOf(category, name, normalise(stream.epgChannelId.orEmpty())).joinToString(" ")
        return broadcasterDiscoveryTerms.any { containsPhrase(text, it) }
    }

    private fun isFootballDiscoveryStream(stream: XtreamStream, categoryName: String): Boolean {
        val category = normalise(categoryName)
        val name = normalise(stream.name)
        val text = listOf(category, name, normalise(stream.epgChannelId.orEmpty())).joinToString(" ")
        return footballDiscoveryTerms.any { containsPhrase(text, it) }
    }

    private fun isEventDiscoveryStream(stream: XtreamStream, categoryName: String): Boolean {
        val category = normalise(categoryName)
        val name = normalise(stream.name)
        val text = listOf(category, name, normalise(stream.epgChannelId.orEmpty())).joinToString(" ")
        return eventDiscoveryTerms.any { containsPhrase(text, it) }
    }

    /**
     * The normalised id is used when it has at least three characters and is not a placeholder;
     * normalised ids hold only letters, digits and spaces, so the colon keeps "stream:" keys from
     * ever equalling an id key.
     */
    private fun epgProbeKey(stream: XtreamStream): String = normalise(stream.epgChannelId.orEmpty())
        .takeIf { it.length >= 3 && it !in invalidEpgProbeKeys }
        ?.let { "" + it }
        ?: "stream:${stream.id}"

    /**
     * Providers often list the same channel several times (for example HD and FHD variants) under
     * one EPG channel id. Every other stream sharing a matched stream's EPG channel id is added with
     * the same programme and a slightly lower confidence.
     */
    internal fun expandEquivalentGuideMatches(
        matches: List<ChannelMatch>,
        allStreams: List<XtreamStream>,
    ): List<ChannelMatch> {
        // An empty input returns at once, skipping the grouping pass over every stream.
        if (matches.isEmpty()) return emptyList()

        // Uses the same id validity rule as epgProbeKey, so streams with short or placeholder ids
        // are never grouped together.
        val streamsByEpgChannelId = allStreams
            .mapNotNull { stream ->
                normalise(stream.epgChannelId.orEmpty())
                    .takeIf { it.length >= 3 && it !in invalidEpgProbeKeys }
                    ?.let { epgChannelId -> epgChannelId to stream }
            }
            .groupBy({ it.first }, { it.second })

        val expanded = mutableListOf<ChannelMatch>()
        for (directMatch in matches) {
            // The original match is always kept, whether or not its stream has a usable EPG id.
            expanded += directMatch
            val epgChannelId = normalise(directMatch.stream.epgChannelId.orEmpty())
                .takeIf { it.length >= 3 && it !in invalidEpgProbeKeys }
                ?: continue

            streamsByEpgChannelId[epgChannelId]
                .orEmpty()
                .forEach { equivalentStream ->
                    if (equivalentStream.id != directMatch.stream.id) {
                        // A match at 120 is copied at 119, so the stream that actually matched
                        // sorts ahead of its variants; the floor keeps confidence from going below
                        // zero.
                        expanded += ChannelMatch(
                            stream = equivalentStream,
                            programme = directMatch.programme,
                            confidence = (directMatch.confidence - 1).coerceAtLeast(0)
                        )
                    }
                }
        }

        val comparator = compareByDescending<ChannelMatch> { match -> match.confidence }
            .thenBy { match -> match.stream.name.lowercase() }

        // A stream can get entries from its own match and as another match's copy; the highest is
        // kept, for example 119 from a 120 copy beats its own direct 110.
        return expanded
            .groupBy { match -> match.stream.id }
            .values
            .mapNotNull { group -> group.maxByOrNull { it.confidence } }
            .sortedWith(comparator)
    }

    /**
     * Returns null unless both teams appear somewhere in title plus description and are either
     * both in the title or within 180 characters of each other.
     */
    private fun scoreProgramme(
        programme: XtreamEpgProgramme,
        kickoffEpochSeconds: Long,
        homeAliases: Set<String>,
        awayAliases: Set<String>,
    ): Int? {
        val titleText = normalise(programme.title)
        // The title comes first in fullText, so distances can span the title and the description.
        val fullText = "$titleText ${normalise(programme.description)}".trim()
        val homeInTitle = containsAnyAlias(titleText, homeAliases)
        val awayInTitle = containsAnyAlias(titleText, awayAliases)
        // Despite the name, these are true when the team appears in the title or the description.
        val homeInDescription = homeInTitle || containsAnyAlias(fullText, homeAliases)
        val awayInDescription = awayInTitle || containsAnyAlias(fullText, awayAliases)
        if (!homeInDescription || !awayInDescription) return null

        // Null when either team has no occurrence in fullText, which then relies on hasStrongTitle
        // alone.
        val pairDistance = closestAliasDistance(fullText, homeAliases, awayAliases)
        val hasStrongTitle = homeInTitle && awayInTitle
        val hasCompactPair = pairDistance != null && pairDistance <= MAX_TEAM_PAIR_DISTANCE_CHARS
        if (!hasStrongTitle && !hasCompactPair) return null

        // Both teams in the title start at 100, only one at 90, neither at 82.
        var score = when {
            hasStrongTitle -> 100
            !homeInTitle && !awayInTitle -> 82
            else -> 90
        }
        // Example: "arsenal v chelsea" in the title gives 100, the close pair adds 10 and
        // overlapping kick-off adds 20, for 130.
        if (pairDistance != null && pairDistance <= STRONG_TEAM_PAIR_DISTANCE_CHARS) score += 10
        // A programme qualifies when it starts no later than 30 minutes after kick-off and ends no
        // earlier than 30 minutes before it.
        score += if (programme.startEpochSeconds <= kickoffEpochSeconds + 30L * 60L &&
            programme.endEpochSeconds >= kickoffEpochSeconds - 30L * 60L
        ) {
            20
        } else {
            // Otherwise the start offset decides: a programme starting 40 minutes after kick-off
            // gets 12, one starting 80 minutes away gets 6.
            val startOffset = abs(programme.startEpochSeconds - kickoffEpochSeconds)
            when {
                startOffset <= 45L * 60L -> 12
                startOffset <= 90L * 60L -> 6
                else -> 0
            }
        }
        return score
    }

    /**
     * Full and stripped names need at least four characters to count and the abbreviation at least
     * three; table aliases are looked up under both the full and the stripped name.
     */
    internal fun teamAliases(name: String, shortName: String?): Set<String> {
        val normalised = normalise(name)
        val short = normalise(shortName.orEmpty())
        val stripped = stripClubWords(normalised)
        val aliases = linkedSetOf<String>()
        (listOf(normalised, stripped).filter { it.length >= 4 }).forEach { value ->
            aliases += value
            aliases += derivedAliasVariants(value)
        }
        short.takeIf { it.length >= 3 }?.let { abbreviation ->
            aliases += abbreviation
            aliases += derivedAliasVariants(abbreviation)
        }

        sequenceOf(normalised, stripped)
            .flatMap { key -> knownAliases[key].orEmpty().asSequence() }
            .map(::normalise)
            .filter { it.length >= 3 }
            .forEach { alias ->
                aliases += alias
                aliases += derivedAliasVariants(alias)
            }
        // Re-normalising tidies the spaces left by derivedAliasVariants, so "newcastle united"
        // yields "newcastle" instead of "newcastle " with a trailing space.
        return aliases.map(::normalise).filter { it.length >= 3 }.toCollection(linkedSetOf())
    }

    /**
     * Only the whole words "united" and "saint" are replaced, each by an empty word.
     */
    private fun derivedAliasVariants(value: String): Set<String> {
        if (value.isBlank()) return emptySet()
        val variants = LinkedHashSet<String>()
        fun addReplacement(
            removedWord: String,
            replacement: String,
        ) {
            // Padding with spaces makes this a whole-word test, so "unitedly" would not match
            // "united".
            if (" $value ".contains(" $removedWord ")) {
                variants.add(
                    value
                        .split(' ')
                        .joinToString(" ") { word -> if (word == removedWord) replacement else word }
                )
            }
        }
        addReplacement("united", "")
        addReplacement("saint", "")
        return variants
    }

    private fun containsAnyAlias(text: String, aliases: Set<String>): Boolean = aliases.any { containsPhrase(text, it) }

    /**
     * Compares every occurrence of every first alias with every occurrence of every second alias
     * and returns the smallest gap between start positions.
     */
    private fun closestAliasDistance(
        text: String,
        firstAliases: Set<String>,
        secondAliases: Set<String>,
    ): Int? {
        if (text.isBlank()) return null
        val firstPositions = firstAliases.flatMap { phrasePositions(text, it) }
        val secondPositions = secondAliases.flatMap { phrasePositions(text, it) }
        if (firstPositions.isEmpty() || secondPositions.isEmpty()) return null
        var closest = Int.MAX_VALUE
        for (first in firstPositions) {
            for (second in secondPositions) {
                closest = minOf(closest, abs(first - second))
            }
        }
        return closest.takeIf { it != Int.MAX_VALUE }
    }

    /**
     * Positions are indices in the space-padded text; both teams use the same offset, so the
     * distances computed from them are unchanged.
     */
    private fun phrasePositions(text: String, phrase: String): List<Int> {
        if (text.isBlank() || phrase.isBlank()) return emptyList()
        val haystack = " $text "
        val needle = " $phrase "
        val positions = mutableListOf<Int>()
        var start = 0
        while (start < haystack.length) {
            // For "chelsea v arsenal" and "arsenal" the padded search finds " arsenal " at index
            // 9.
            val found = haystack.indexOf(needle, startIndex = start)
            if (found < 0) break
            positions += found
            // Restarting one character past each hit finds every occurrence, including overlapping
            // ones.
            start = found + 1
        }
        return positions
    }

    private fun containsPhrase(text: String, phrase: String): Boolean {
        if (text.isBlank() || phrase.isBlank()) return false
        // Whole-word matching: " sky sports " does not contain " sport ", so "sport" and "sports"
        // are separate terms.
        return (" $text ").contains(" $phrase ")
    }

    /**
     * Words are compared exactly after splitting on single spaces, so input must already be
     * normalised.
     */
    private fun stripClubWords(value: String): String = value.split(' ')
        .filterNot { it in clubNoiseWords }
        .joinToString(" ")
        .trim()

    internal fun normalise(value: String): String {
        // Blank input returns an empty string, which every alias and phrase check then treats as
        // no match.
        if (value.isBlank()) return ""
        val replaced = value.replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
            .replace("", "", ignoreCase = true)
        // NFD decomposition followed by removing combining marks strips accents, so "München"
        // becomes "Munchen" before lowercasing.
        val cleaned = Normalizer.normalize(replaced, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
        // "Brighton & Hove Albion" becomes "brighton and hove albion", which is exactly a
        // knownAliases key.
        return cleaned
            .lowercase(Locale.UK)
            .replace("&", " and ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .replace(Regex("\\s+"), " ")
            .trim()
    }

    /**
     * Server URL and username are trimmed and lowercased so case or spacing differences map to the
     * same entry.
     */
    internal fun resolutionCacheKey(
        session: XtreamSession,
        fixture: SportsFixtureRepository.SportsFixture,
    ): String = listOf(
        session.serverUrl.trim().lowercase(Locale.UK),
        session.username.trim().lowercase(Locale.UK),
        session.managedProviderId.orEmpty(),
        fixture.id,
    ).joinToString("|")

    internal fun readCachedResolution(key: String, nowMillis: Long): Resolution? = synchronized(resolutionCacheLock) {
        val cached = resolutionCache[key] ?: return@synchronized null
        val maxAge = if (cached.resolution.matches.isEmpty()) EMPTY_MATCH_CACHE_MAX_AGE_MS else MATCH_CACHE_MAX_AGE_MS
        // The comparison is strict, so an entry exactly maxAge old is still returned; an expired
        // entry is removed on read.
        if (nowMillis - cached.cachedAtMillis > maxAge) {
            resolutionCache.remove(key)
            null
        } else {
            cached.resolution
        }
    }

    internal fun writeCachedResolution(key: String, resolution: Resolution) {
        synchronized(resolutionCacheLock) {
            // The stored timestamp is the write time, not the resolution's loadedAtMillis.
            resolutionCache[key] = CachedResolution(resolution.copy(fromCache = false), System.currentTimeMillis())
            // Evict the oldest entries once the cache grows past its limit.
            while (resolutionCache.size > MAX_CACHED_FIXTURES) {
                // The first key in insertion order is the oldest insertion, since overwriting a
                // key keeps its original position.
                val oldestKey = resolutionCache.keys.firstOrNull() ?: break
                resolutionCache.remove(oldestKey)
            }
        }
    }

    /**
     * Converts a System.nanoTime start into whole milliseconds, clamped to zero if the difference
     * is negative.
     */
    internal fun elapsedMillis(startedNanos: Long): Long =
        ((System.nanoTime() - startedNanos) / 1_000_000L).coerceAtLeast(0L)

    /**
     * Terms are matched with containsPhrase against normalised text, so each must be lowercase,
     * single-spaced words to ever match.
     */
    private val eventDiscoveryTerms = setOf(
        "live event", "live events", "event", "events", "", "match"
    )

    private val broadcasterDiscoveryTerms = setOf(
        "sky sports", "tnt sports", "bt sports", "bein", "", "espn",
        "supersport", "arena sport", "optus sport", "astro supersport", "viaplay",
        "eleven sports", "fox sports", "ssc sport", "", "sportsnet",
        "nbc sports", "usa network", "peacock", "cbs sports", "paramount", "fubo",
        "premier sports", "canal sport", "canal plus", "movistar", "",
        "sport tv", "nova sports", "cosmote sport", "setanta sports", "star sports",
        "stan sport", "discovery plus", "", "", "",
        "", "", "channel 4",
        "prime video"
    )

    private val footballDiscoveryTerms = setOf(
        "football", "soccer", "premier league", "champions league", "europa league", "conference league", "",
        "la liga", "serie a", "bundesliga", "ligue 1", ""
    )

    /**
     * Used by isLikelySportsStream; it adds general words such as "sport" and "soccer" to terms
     * also listed in the event, football and broadcaster sets.
     */
    private val sportsDiscoveryTerms = setOf(
        "sport", "sports", "football", "soccer",
        "live event", "live events", "event", "events", "", "match",
        "premier league", "champions league", "europa league", "conference league", "", "la liga",
        "serie a", "bundesliga", "ligue 1", "",
        "sky sports", "tnt sports", "bt sports", "bein", "", "espn", "supersport",
        "arena sport", "optus sport", "astro supersport", "viaplay", "eleven sports",
        "fox sports", "ssc sport", "", "sportsnet", "nbc sports", "usa network",
        "peacock", "cbs sports", "paramount", "fubo", "premier sports", "canal sport",
        "canal plus", "movistar", "", "sport tv", "nova sports", "cosmote sport",
        "setanta sports", "star sports", "stan sport", "discovery plus", "",
        "", "", "", "",
        "channel 4", "prime video"
    )

    /**
     * Removed by stripClubWords as whole words before the stripped name is used as an alias and as
     * a knownAliases lookup key.
     */
    private val clubNoiseWords = setOf(
        "", "", "", "", "", "", "", "", "", "", "",
        "", ""
    )

    /**
     * Common alternative club names used by IPTV guide feeds. Aliases only widen name matching;
     * a programme still has to mention both teams.
     */
    private val knownAliases = mapOf(
        "manchester united" to setOf("", "man united"),
        "manchester city" to setOf(""),
        "tottenham hotspur" to setOf("tottenham", "spurs"),
        "wolverhampton wanderers" to setOf("wolverhampton", "wolves"),
        "brighton and hove albion" to setOf("brighton"),
        "afc bournemouth" to setOf("bournemouth"),
        "newcastle united" to setOf("newcastle"),
        "nottingham forest" to setOf("nottingham forest", ""),
        "west ham united" to setOf(""),
        "paris saint germain" to setOf("", "paris sg"),
        "internazionale" to setOf("inter", "inter milan"),
        "internazionale milano" to setOf("inter", "inter milan"),
        "bayern munich" to setOf("bayern", "bayern munchen"),
        "bayern munchen" to setOf("bayern", "bayern munich"),
        "borussia monchengladbach" to setOf("monchengladbach", "gladbach"),
        "sheffield united" to setOf("sheff utd", "sheffield utd"),
        "sheffield wednesday" to setOf("sheff wed", "sheffield wed"),
        "west bromwich albion" to setOf("west brom", ""),
        "queens park rangers" to setOf(""),
        "crystal palace" to setOf("palace"),
        "leicester city" to setOf("leicester"),
        "norwich city" to setOf("norwich"),
        "birmingham city" to setOf("birmingham"),
        "swansea city" to setOf("swansea"),
        "cardiff city" to setOf("cardiff"),
        "hull city" to setOf("hull"),
        "ipswich town" to setOf("ipswich"),
        "luton town" to setOf("luton"),
        "blackburn rovers" to setOf("blackburn"),
        "borussia dortmund" to setOf("dortmund"),
        "" to setOf(""),
        "atletico madrid" to setOf("atletico", "atl madrid"),
        "athletic club" to setOf("athletic bilbao", "bilbao"),
        "real sociedad" to setOf("sociedad"),
        "olympique marseille" to setOf("marseille"),
        "olympique lyonnais" to setOf("lyon"),
        "sporting cp" to setOf("sporting", "sporting lisbon"),
        "sporting clube de portugal" to setOf("sporting cp", "sporting", "sporting lisbon"),
        "sport lisboa e benfica" to setOf("benfica", "sl benfica"),
        "sl benfica" to setOf("benfica"),
        "fc porto" to setOf("porto"),
        "olympique de marseille" to setOf("marseille"),
        "atletico de madrid" to setOf("atletico madrid", "atletico", "atl madrid"),
        "rcd espanyol" to setOf("espanyol"),
        "psv eindhoven" to setOf(""),
        "feyenoord rotterdam" to setOf("feyenoord"),
        "heart of midlothian" to setOf("hearts"),
        "hibernian" to setOf("hibs"),
        "milton keynes dons" to setOf("mk dons"),
        "" to setOf("fc copenhagen", "copenhagen", ""),
        "besiktas jk" to setOf("besiktas"),
        "galatasaray sk" to setOf("galatasaray"),
        "fenerbahce sk" to setOf("fenerbahce"),
        "inter miami cf" to setOf("inter miami")
    )

    /**
     * Checked against the normalised EPG id in both epgProbeKey and expandEquivalentGuideMatches,
     * so ids in this set never group or merge streams.
     */
    private val invalidEpgProbeKeys = setOf(
        "0", "00", "000", "null", "none", "", "", "unknown"
    )

}
