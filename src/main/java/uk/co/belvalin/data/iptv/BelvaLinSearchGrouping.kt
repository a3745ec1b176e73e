/*
 * Builds a grouping key for each candidate from its kind, its year and a cleaned-up title.
 * Candidates are grouped by that key in first-seen order. Each group keeps the distinct candidate
 * keys of its members.
 */
package uk.co.belvalin.data.iptv

import java.text.Normalizer
import java.util.Locale

/**
 * Matches a four-digit year that starts with 1 or 2, optionally followed by -MM-DD, and captures
 * only the year: "2019-05-03" gives "2019", while "19" gives no match.
 */
private val searchYear = Regex("""^([12][0-9]{3})(?:-[0-9]{2}-[0-9]{2})?$""")
/**
 * Strips one leading quality tag, either bracketed like "[hd] " or bare with a separator like "4k
 * | ". Bare "hd" and "sd" are removed only inside brackets.
 */
private val displayQualityPrefix =
    Regex("""^(?:\[(?:4k|uhd|fhd|hd|sd|1080p|720p|2160p)]\s*|(?:4k|uhd|fhd|1080p|720p|2160p)(?:\s*[|:·-]\s*|\s+))""")
private val searchWhitespace = Regex("""[\s\p{Z}]+""")

// Movies and series with the same kind, year and normalized title share a group;
// everything else stays in its own group.
fun groupBelvaLinSearchCandidates(
    candidates: List<BelvaLinSearchCandidate>,
): List<BelvaLinSearchGroup> =
    candidates
        .groupBy { candidate ->
            val year = searchYear.matchEntire(candidate.year?.trim().orEmpty())?.groupValues?.get(1)
            val eligible =
                year != null &&
                    (candidate.kind == BelvaLinSearchKind.MOVIE || candidate.kind == BelvaLinSearchKind.SERIES)
            // The quality pattern lists only lowercase tags, so it must run after lowercasing.
            // Example: "Heat  (1995)" with year "1995" becomes "heat (1995)", then "heat", giving
            // the key title:MOVIE:1995:heat.
            if (eligible) {
                val normalizedTitle =
                    Normalizer.normalize(candidate.title, Normalizer.Form.NFKC)
                        .lowercase(Locale.ROOT)
                        .replace(searchWhitespace, " ")
                        .trim()
                        .replace(displayQualityPrefix, "")
                        .trim()
                        .removeSuffix("($year)")
                        .trim()
                // A title that is empty after cleaning, such as "[hd] (1995)", falls back to a key
                // for that result alone.
                if (normalizedTitle.isNotBlank()) {
                    "title:${candidate.kind.name}:$year:$normalizedTitle"
                } else {
                    "result:${candidate.key}"
                }
            } else {
                "result:${candidate.key}"
            }
        }
        .map { (key, candidates) ->
            BelvaLinSearchGroup(
                key = key,
                members = candidates.map { it.key }.distinct(),
            )
        }
