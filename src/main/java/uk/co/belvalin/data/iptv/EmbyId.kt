/*
 * Cleans Emby ids: require trims and rejects blanks, and normaliseForLookup yields the form used
 * for comparisons.
 */
package uk.co.belvalin.data.iptv

import java.util.Locale

/**
 * Emby item ids as they go into request paths and as they are compared. Emby writes the same id
 * with or without dashes and in either case, so lookups compare the normalised form.
 */
internal object EmbyId {
    /**
     * The trimmed id; a blank one fails before any request is made.
     */
    fun require(value: String, label: String): String =
        value.trim().ifBlank { throw IllegalArgumentException("$label ID is required.") }

    /**
     * Example: " AB-12-cd " becomes "ab12cd"; Locale.ROOT keeps the case change the same under
     * every device locale.
     */
    fun normaliseForLookup(value: String): String =
        value.trim().replace("-", "").lowercase(Locale.ROOT)
}
