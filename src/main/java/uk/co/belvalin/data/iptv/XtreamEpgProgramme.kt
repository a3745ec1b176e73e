/*
 * Holds one guide programme's title, description, start and end times in epoch seconds, and an
 * artwork URL that defaults to null.
 */
package uk.co.belvalin.data.iptv

data class XtreamEpgProgramme(
    val title: String,
    val description: String,
    val startEpochSeconds: Long,
    val endEpochSeconds: Long,
    val artworkUrl: String? = null,
)
