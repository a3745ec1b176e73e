/*
 * Sorts playlists alphabetically by name, ignoring case by lowercasing both names before comparing
 * them.
 */
package uk.co.belvalin.data.iptv

class MediaServerPlaylistNameComparator : Comparator<MediaServerPlaylist> {
    override fun compare(first: MediaServerPlaylist, second: MediaServerPlaylist): Int =
        compareValues(first.name.lowercase(), second.name.lowercase())
}
