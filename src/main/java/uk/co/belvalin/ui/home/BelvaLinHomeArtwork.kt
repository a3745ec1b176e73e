package uk.co.belvalin.ui.home

import java.net.URI

/**
 * Rewrites a TMDB image url to request the original size. Urls on other hosts and urls already
 * at original size are returned unchanged; a null or blank url yields null.
 */
internal fun belvaLinHighResolutionArtworkUrl(url: String?): String? {
    if (url.isNullOrBlank()) return null
    // A url that does not parse, or has no host, is returned unchanged rather than dropped.
    val host = runCatching { URI(url) }.getOrNull()?.host ?: return url
    if (!host.equals("image.tmdb.org", ignoreCase = true)) return url

    val parts = Regex("""(?i)^(https?://image\.tmdb\.org(?::[0-9]+)?/t/p/)([^/]+)(/.*)$""")
        .matchEntire(url)
        ?: return url
    val size = parts.groups[2] ?: return url
    // Only w/h sized segments such as w500 or h632 are rewritten; "original" or other segments are
    // left as they are.
    if (!size.value.matches(Regex("""[wh][0-9]+[^/]*"""))) return url
    return url.replaceRange(size.range, "original")
}
