/*
 * Three playback modes for media server sources; HLS and TRANSCODE both carry "Transcode", so
 * playMethod alone does not tell them apart.
 */
package uk.co.belvalin.data.iptv

/**
 * How a media server source is played. [playMethod] is the name the servers use for it, which is
 * what [MediaServerPlaybackSource.playMethod] carries and the playback reports send back.
 */
enum class MediaServerPlaybackMode(val playMethod: String) {
    DIRECT_PLAY("DirectPlay"),
    HLS("Transcode"),
    TRANSCODE("Transcode"),
}
