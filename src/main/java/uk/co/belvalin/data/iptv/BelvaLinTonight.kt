/*
 * Turns loosely written runtime text into milliseconds and picks titles that fit a viewer's free
 * minutes, mood and type. selectBelvaLinTonight filters the options, puts saved items first and
 * then sorts by score, groups them with groupBelvaLinSearchCandidates, and emits one pick per
 * title and slot.
 */
package uk.co.belvalin.data.iptv

import kotlin.math.ceil

internal fun normalizeTonightGenre(value: String): String {
    // Everything but letters and digits is stripped, so "Sci-Fi" and "Science Fiction" both become
    // "sciencefiction".
    val normalized = value.lowercase().replace(Regex("[^\\p{L}\\p{N}]"), "")
    return when (normalized) {
        "scifi", "sciencefiction" -> "sciencefiction"
        else -> normalized
    }
}

// Accepts only finite, positive runtimes of at most one day.
private fun belvaLinTonightRuntimeValid(milliseconds: Double?): Long? {
    val value = milliseconds ?: return null
    if (!value.isFinite() || value <= 0.0 || value > 24.0 * 60.0 * 60.0 * 1000.0) return null
    // Rounds up, so 0.4 ms becomes 1 rather than 0.
    return ceil(value).toLong()
}

fun belvaLinTonightRuntime(
    duration: String? = null,
    minutes: String? = null,
    seconds: String? = null
): Long? {
    // Seconds take priority, but a zero or negative value falls through to the other fields.
    seconds?.trim()?.toDoubleOrNull()?.takeIf { it > 0 }?.let {
        return belvaLinTonightRuntimeValid(it * 1_000)
    }
    val normalized = duration?.trim()?.lowercase().orEmpty()
    if (':' in normalized) {
        val parts = normalized.split(':')
        // Two parts mean minutes:seconds and three mean hours:minutes:seconds, so "1:30:00" gives
        // 5,400 seconds.
        if (parts.size !in 2..3 || parts.any { !it.matches(Regex("[0-9]{1,3}")) }) return null
        val values = parts.map { it.toLong() }
        if (values.last() > 59 || (values.size == 3 && values[1] > 59)) return null
        val totalSeconds = if (values.size == 3) values[0] * 3_600 + values[1] * 60 + values[2] else values[0] * 60 + values[1]
        return belvaLinTonightRuntimeValid(totalSeconds * 1_000.0)
    }
    // Matches text such as "1h 30m" or "45min", where "1.5h" gives 90 minutes. An empty string
    // would match with both groups empty, hence the blank guard.
    Regex("""^(?:(\d+(?:\.\d+)?)\s*(?:h|hr|hrs|hour|hours)\s*)?(?:(\d+(?:\.\d+)?)\s*(?:m|min|mins|minute|minutes))?$""")
        .matchEntire(normalized)
        ?.takeIf { normalized.isNotBlank() }
        ?.let { match ->
            return belvaLinTonightRuntimeValid(((match.groupValues[1].toDoubleOrNull() ?: 0.0) * 60 + (match.groupValues[2].toDoubleOrNull() ?: 0.0)) * 60_000)
        }
    // Bare minutes come last, so "42" gives 2,520,000 ms.
    val totalMinutes = minutes?.trim()?.toDoubleOrNull()
    return belvaLinTonightRuntimeValid(totalMinutes?.times(60_000))
}

fun selectBelvaLinTonight(
    options: List<BelvaLinTonightOption>,
    minutes: Int,
    mood: BelvaLinTonightMood,
    type: BelvaLinTonightType,
    savedKeys: Set<String>,
    hiddenKeys: Set<String>,
    limit: Int = 12
): List<BelvaLinTonightPick> {
    // Budgets outside one minute to one day yield nothing, so the coerceIn below never changes the
    // value.
    if (minutes !in 1..24 * 60) return emptyList()
    val maximum = minutes.coerceIn(1, 24 * 60) * 60_000L
    // Options must fit the budget, be hidden nowhere, be unplayed locally and on the server, and
    // match both mood and type. Among duplicate keys, the first is kept.
    val eligible = options.filter {
        it.durationMs in 1..maximum &&
            it.item.pick.candidate.entry.key !in hiddenKeys &&
            !it.item.pick.candidate.played &&
            it.serverEpisode?.played != true &&
            mood.matches(it.genres) &&
            when (type) {
                BelvaLinTonightType.EITHER -> true
                BelvaLinTonightType.MOVIE -> !it.isEpisode
                BelvaLinTonightType.EPISODE -> it.isEpisode
            }
    }.distinctBy { it.key }
        .sortedWith(
            compareByDescending<BelvaLinTonightOption> { it.item.pick.candidate.entry.key in savedKeys }
                .thenByDescending { it.item.pick.score }
                .thenBy { it.key }
        )
    val optionsByKey = eligible.associateBy { it.key }
    // Candidates pass through groupBelvaLinSearchCandidates so copies of one title merge. The
    // output is capped at limit, clamped to between 0 and 24.
    return groupBelvaLinSearchCandidates(
        eligible.map {
            BelvaLinSearchCandidate(
                key = it.key,
                sourceName = it.item.pick.candidate.entry.sourceName,
                title = it.item.pick.candidate.entry.title,
                year = it.item.pick.candidate.entry.year,
                kind = when {
                    // Episodes with a positive season and number count as series, and other
                    // episodes count as plain videos.
                    it.isEpisode && (it.season ?: 0) > 0 && (it.number ?: 0) > 0 -> BelvaLinSearchKind.SERIES
                    it.isEpisode -> BelvaLinSearchKind.VIDEO
                    else -> BelvaLinSearchKind.MOVIE
                }
            )
        }
    ).flatMap { title ->
        title.members.mapNotNull { optionsByKey[it] }
            .groupBy { if (it.isEpisode) "${it.season}${it.number}" else "film" }
            .map { (slot, slotOptions) ->
                val chosen = slotOptions.first()
                // The watchlist reason beats the mood label, which beats the option's own reason.
                val reason = when {
                    chosen.item.pick.candidate.entry.key in savedKeys -> "From your watchlist"
                    mood != BelvaLinTonightMood.ANY -> mood.label
                    else -> chosen.item.pick.reason
                }
                BelvaLinTonightPick("${title.key}:$slot", slotOptions, reason)
            }
    }
        .take(limit.coerceIn(0, 24))
}
