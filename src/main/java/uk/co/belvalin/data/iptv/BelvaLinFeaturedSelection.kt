package uk.co.belvalin.data.iptv

import java.util.PriorityQueue
import kotlin.random.Random

/**
 * Matches a four-digit year from 1900 to 2199 that is not part of a longer run of digits.
 */
private val catalogueYear = Regex("(?<![0-9])((?:19|20|21)[0-9]{2})(?![0-9])")
/**
 * Only a year written in parentheses counts, so digits elsewhere in a title are ignored.
 */
private val titleYear = Regex("""\(((?:19|20|21)[0-9]{2})\)""")

private const val FEATURED_SHORTLIST_SIZE = 24

/**
 * Chooses among the best currently eligible catalogue rows. When [currentYear] is given, only rows
 * from the newest release year not after it are eligible, so an older title is never featured while
 * a newer eligible candidate exists. The supplied seed makes the choice among the shortlist
 * repeatable. A row matching [previousIdentity] is only returned when no other eligible row exists.
 */
fun <T> belvaLinFeaturedSelection(
    items: List<T>,
    seed: Long,
    eligible: (T) -> Boolean,
    rating: (T) -> String?,
    currentYear: Int? = null,
    releaseYear: (T) -> Int? = { null },
    previousIdentity: String? = null,
    identity: (T) -> String = { it.toString() },
): T? {
    val random = Random(seed)
    data class Scored<T>(val item: T, val rating: Double, val tie: Int)

    // Lowest rating first, so the queue head is the weakest shortlisted row and is the one dropped
    // when the shortlist is full.
    val comparator = compareBy<Scored<T>> { it.rating }.thenBy { it.tie }
    var newestEligibleYear = Int.MIN_VALUE
    // Keep only the best rows of the newest year seen so far; the queue is trimmed as it fills
    // and never holds or sorts the complete library.
    val shortlist = PriorityQueue(comparator)
    var previousCandidate: Scored<T>? = null
    items.forEach { item ->
        if (!eligible(item)) return@forEach
        if (currentYear != null) {
            // A missing year counts as 0, so undated rows only remain eligible while no dated row
            // has been seen.
            val year = releaseYear(item) ?: 0
            if (year > currentYear || year < newestEligibleYear) return@forEach
            if (year > newestEligibleYear) {
                newestEligibleYear = year
                // A newer year resets everything, including the previous-item fallback, so only
                // that year's rows compete.
                shortlist.clear()
                previousCandidate = null
            }
        }
        // Accepts a decimal comma, e.g. "7,5" becomes 7.5; unparsable or out-of-range ratings
        // score 0.
        val value = rating(item)?.trim()?.replace(',', '.')?.toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 && it <= 10.0 }
            ?: 0.0
        // The previous row is kept apart from the shortlist and is returned only if nothing else
        // qualifies.
        if (previousIdentity != null && identity(item) == previousIdentity) {
            val previous = previousCandidate
            if (previous == null || value > previous.rating) {
                previousCandidate = Scored(item, value, tie = 0)
            }
            return@forEach
        }

        // A tie with the weakest row is still added and then resolved by the random tie value when
        // polling.
        if (shortlist.size == FEATURED_SHORTLIST_SIZE && value < shortlist.peek().rating) return@forEach

        shortlist.add(Scored(item, value, random.nextInt()))
        if (shortlist.size > FEATURED_SHORTLIST_SIZE) shortlist.poll()
    }
    if (shortlist.isEmpty()) return previousCandidate?.item
    // Unrated rows are chosen only when every shortlisted row is unrated.
    val shortlisted = shortlist.filter { it.rating > 0.0 }.ifEmpty { shortlist.toList() }
    return shortlisted[random.nextInt(shortlisted.size)].item
}

/**
 * Reads a release year from the first date field that contains one, falling back to the last
 * year written in parentheses in the title.
 */
fun belvaLinArtworkReleaseYear(
    date: String?,
    year: String? = null,
    title: String? = null,
): Int? {
    // The date field wins over the year field, and either wins over the title.
    val fromDates = sequenceOf(date, year)
        .filterNotNull()
        .mapNotNull { catalogueYear.find(it)?.groupValues?.get(1)?.toIntOrNull() }
        .firstOrNull()
    return fromDates ?: title?.let(titleYear::findAll)?.lastOrNull()
        ?.groupValues?.get(1)
        ?.toIntOrNull()
}

/** Picks a random item, avoiding the previous one whenever another item is available. */
fun <T> belvaLinRandomHomeItem(
    items: List<T>,
    seed: Long,
    previousIdentity: String?,
    identity: (T) -> String,
): T? {
    // If every item matches the previous identity, they all stay candidates.
    val candidates = items.filterNot { identity(it) == previousIdentity }.ifEmpty { items }
    return candidates.randomOrNull(Random(seed))
}
