package uk.co.belvalin.data.iptv

/**
 * Each mood owns a genre set. ANY matches everything, and the other moods need one genre in their
 * set.
 */
enum class BelvaLinTonightMood(val label: String, private val genres: Set<String>) {
    ANY("Any mood", emptySet()),
    FEEL_GOOD("Feel-good", setOf("comedy", "family", "animation", "romance", "music")),
    GRIPPING("Gripping", setOf("thriller", "crime", "mystery", "horror", "action")),
    THOUGHTFUL("Thoughtful", setOf("drama", "documentary", "history", "biography")),
    ESCAPE("An escape", setOf("adventure", "fantasy", "sciencefiction", "action"));

    fun matches(values: Set<String>): Boolean =
        this == ANY || values.any { value ->
            value.split('&', ',', '/', '|').any { normalizeTonightGenre(it) in genres }
        }
}
