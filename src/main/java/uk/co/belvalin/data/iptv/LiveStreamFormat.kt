/*
 * Names the two live stream formats that the playback preferences can store.
 */
package uk.co.belvalin.data.iptv

enum class LiveStreamFormat {
    MPEG_TS,
    HLS,
}
