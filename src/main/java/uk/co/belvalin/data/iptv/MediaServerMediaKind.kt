/*
 * Classifies catalogue items; MediaServerMediaItem stores one as kind.
 */
package uk.co.belvalin.data.iptv

enum class MediaServerMediaKind {
    MOVIE,
    SERIES,
    VIDEO,
    OTHER
}
