/*
 * Describes a resolved playback stream and its session, with an optional alternative URL and play
 * method.
 */
package uk.co.belvalin.data.iptv

data class MediaServerPlaybackSource(
    val url: String,
    val playSessionId: String,
    val mediaSourceId: String?,
    val playMethod: String,
    val playbackDecision: String? = null,
    val fallbackUrl: String? = null,
    val fallbackPlayMethod: String? = null
)
