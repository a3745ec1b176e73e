/*
 * Ranks candidates against seed choices and returns the top picks with a reason string. Each
 * eligible candidate takes its best match among the first 40 seeds, by shared genres or by same
 * category, source and kind, plus half its rating. A bounded min-heap holds only the best picks as
 * the sequence streams.
 */
package uk.co.belvalin.data.iptv

import java.util.PriorityQueue

internal fun rankBelvaLinDiscovery(
    candidates: Sequence<BelvaLinDiscoveryCandidate>,
    seeds: List<BelvaLinDiscoveryCandidate>,
    excludedKeys: Set<String>,
    limit: Int = 60,
    includeSeeds: Boolean = false,
): List<BelvaLinDiscoveryPick> {
    // Limits above 120 are capped at the heap size check below.
    if (limit <= 0) return emptyList()
    val seedKeys = seeds.mapTo(HashSet()) { it.entry.key }
    val anchors = seeds.take(40).map { it to it.genres.normalizedGenres() }
    val comparator = compareBy<BelvaLinDiscoveryPick> { it.score }.thenByDescending { it.candidate.entry.key }
    // Min-heap keeping only the best picks seen so far
    val heap = PriorityQueue<BelvaLinDiscoveryPick>(comparator)
    val seenKeys = HashSet<String>()

    candidates.forEach { candidate ->
        val key = candidate.entry.key
        // seenKeys.add runs last, so only the first otherwise eligible candidate per key is
        // scored.
        if (candidate.played || key in excludedKeys || (!includeSeeds && key in seedKeys) || !seenKeys.add(key)) return@forEach
        val genres = candidate.genres.normalizedGenres()
        var anchor: BelvaLinDiscoveryCandidate? = null
        var score = 0.0
        var sharedGenreAnchor = false
        for ((seed, seedGenres) in anchors) {
            val sharedGenres = genres.count { it in seedGenres }
            val sameCategory = candidate.category != null &&
                candidate.category == seed.category &&
                candidate.entry.sourceKey == seed.entry.sourceKey &&
                candidate.entry.kind == seed.entry.kind
            val anchorScore = when {
                // E.g. 2 shared genres give 12 + 2*2 = 16, and 5 give 18 because of the cap.
                sharedGenres > 0 -> 12.0 + sharedGenres.coerceAtMost(3) * 2
                sameCategory -> 8.0
                else -> 0.0
            }
            // Strict comparison keeps the earliest seed on ties.
            if (anchorScore > score) {
                anchor = seed
                score = anchorScore
                // True only when the anchor matched by category alone.
                sharedGenreAnchor = sharedGenres == 0
            }
        }
        // Ratings outside 0..10 or not finite count as unrated
        val rating = candidate.rating?.takeIf { it.isFinite() && it in 0.0..10.0 } ?: 0.0
        // E.g. a score of 16 plus a rating of 8 gives 20.
        score += rating / 2.0
        val reason = when {
            // Only reachable when includeSeeds lets a seed anchor itself.
            anchor?.entry?.key == key -> "From your choices"
            anchor != null && sharedGenreAnchor -> "More from ${candidate.categoryName?.takeIf { it.isNotBlank() } ?: "this collection"}"
            anchor != null -> "Similar to ${anchor.entry.title}"
            rating >= 7.0 -> "Highly rated in your library"
            else -> "Explore your library"
        }
        val pick = BelvaLinDiscoveryPick(candidate, reason, score)
        when {
            heap.size < limit.coerceAtMost(120) -> heap.add(pick)
            // The new pick replaces the lowest only when it compares higher; on equal scores the
            // smaller key wins.
            comparator.compare(pick, heap.peek()) > 0 -> {
                heap.poll()
                heap.add(pick)
            }
        }
    }

    // Highest score first, ties by ascending key.
    return heap.toList().sortedWith(comparator.reversed())
}

private fun Set<String>.normalizedGenres(): Set<String> =
    map { genre -> genre.trim().lowercase() }.filter { it.isNotBlank() }.toSet()
