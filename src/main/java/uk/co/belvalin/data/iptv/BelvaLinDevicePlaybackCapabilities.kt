/*
 * Probes the platform decoder list to decide which server codecs this device can decode, and turns
 * that into the device profile and the playback checks used with Emby requests. Every public call
 * queries MediaCodecList afresh through decoders, so results follow the current decoder set and
 * nothing is cached. videoMimeTypes maps server codec names to decoder types, and evaluateVideo
 * then checks size, frame rate and bit depth against each matching decoder.
 */
package uk.co.belvalin.data.iptv

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCodecList
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * What this device can decode, read from the platform decoder list, and the device profile that
 * goes with an Emby playback request, so the server only offers a stream the device can play.
 */
object BelvaLinDevicePlaybackCapabilities {

    /**
     * supportsAnyDirectPlay is true when the device decodes at least one of the codecs below.
     * disableServerStreamNegotiation keeps Emby from swapping in its own stream, and
     * requireAdvancedVideo asks for confirmed HDR or Dolby Vision decoding; no setting asks for
     * either yet, so both are off.
     */
    data class Capabilities(
        val supportsAnyDirectPlay: Boolean,
        val disableServerStreamNegotiation: Boolean = false,
        val requireAdvancedVideo: Boolean = false,
    )

    /**
     * The outcome of evaluateVideo; only an unknown frame size gives INCOMPLETE, never a missing
     * frame rate or bit depth.
     */
    data class VideoDecision(val kind: Kind) {
        /** INCOMPLETE: the server did not report the frame size, so support can't be confirmed. */
        enum class Kind { SUPPORTED, UNSUPPORTED, INCOMPLETE }
    }

    // The servers' codec names and the decoder MIME type of each.
    private val videoMimeTypes = mapOf(
        "h264" to "video/avc",
        "avc" to "video/avc",
        "hevc" to "video/hevc",
        "h265" to "video/hevc",
        "vp9" to "video/x-vnd.on2.vp9",
        "av1" to "video/av01",
        "mpeg2video" to "video/mpeg2",
    )

    // Decoder profiles that take more than 8 bits per sample.
    private val highBitDepthProfiles = mapOf(
        "video/avc" to setOf(CodecProfileLevel.AVCProfileHigh10),
        "video/hevc" to setOf(
            CodecProfileLevel.HEVCProfileMain10,
            CodecProfileLevel.HEVCProfileMain10HDR10,
            CodecProfileLevel.HEVCProfileMain10HDR10Plus,
        ),
        "video/x-vnd.on2.vp9" to setOf(
            CodecProfileLevel.VP9Profile2,
            CodecProfileLevel.VP9Profile3,
            CodecProfileLevel.VP9Profile2HDR,
            CodecProfileLevel.VP9Profile3HDR,
        ),
        "video/av01" to setOf(
            CodecProfileLevel.AV1ProfileMain10,
            CodecProfileLevel.AV1ProfileMain10HDR10,
            CodecProfileLevel.AV1ProfileMain10HDR10Plus,
        ),
    )

    /**
     * Direct play counts as supported when any codec name in videoMimeTypes has a decoder; the two
     * other flags keep their defaults of false.
     */
    fun get(): Capabilities = Capabilities(supportsAnyDirectPlay = decodableCodecs().isNotEmpty())

    /**
     * Direct play for the containers the player opens with the codecs the device decodes; anything
     * else is asked for as an H.264/AAC HLS transcode.
     */
    fun playbackDeviceProfileJson(): String {
        // Aliases share a decoder type, so a device with AVC and HEVC decoders lists
        // "h264,avc,hevc,h265" in the profile.
        val codecs = decodableCodecs()
        val directPlay = JSONArray()
        // With no decodable codec the direct play list stays empty, so the server is left with
        // only the transcoding profile.
        if (codecs.isNotEmpty()) {
            directPlay.put(
                JSONObject()
                    .put("Type", "Video")
                    .put("Container", "mp4,m4v,mkv,webm,ts")
                    .put("VideoCodec", codecs.joinToString(",")),
            )
        }
        return JSONObject()
            .put("Name", "BelvaLin")
            .put("DirectPlayProfiles", directPlay)
            .put(
                "TranscodingProfiles",
                JSONArray().put(
                    JSONObject()
                        .put("Type", "Video")
                        .put("Container", "ts")
                        .put("Protocol", "hls")
                        .put("VideoCodec", "h264")
                        .put("AudioCodec", "aac"),
                ),
            )
            .toString()
    }

    fun evaluateVideo(
        codec: String,
        width: Int?,
        height: Int?,
        frameRate: Double?,
        bitDepth: Int?,
    ): VideoDecision {
        // The codec is trimmed and lower-cased before lookup, so " HEVC " finds video/hevc; a name
        // not in the map is unsupported without any size check.
        val mimeType = videoMimeTypes[codec.trim().lowercase(Locale.ROOT)]
            ?: return VideoDecision(VideoDecision.Kind.UNSUPPORTED)
        if (width == null || height == null) return VideoDecision(VideoDecision.Kind.INCOMPLETE)
        val supported = decoders(mimeType).any { capabilities ->
            val video = capabilities.videoCapabilities ?: return@any false
            // With a frame rate the decoder must handle that size at that rate, for example
            // 3840x2160 at 60.0; without one only the size is checked.
            val sizeSupported = if (frameRate != null) {
                video.areSizeAndRateSupported(width, height, frameRate)
            } else {
                video.isSizeSupported(width, height)
            }
            // Streams of 8 bits or less, or of unknown depth, pass; deeper ones need a decoder
            // that lists one of the high-bit-depth profiles for its type, and mpeg2 has no entry,
            // so a 10-bit mpeg2 stream always fails.
            val depthSupported = bitDepth == null || bitDepth <= 8 ||
                capabilities.profileLevels.any { it.profile in highBitDepthProfiles[mimeType].orEmpty() }
            // Both checks must pass on the same decoder; one decoder fitting the size and another
            // fitting the depth is not enough.
            sizeSupported && depthSupported
        }
        return VideoDecision(if (supported) VideoDecision.Kind.SUPPORTED else VideoDecision.Kind.UNSUPPORTED)
    }

    /**
     * With negotiation off, the source is played from its own path and Emby's fallback is not
     * taken.
     */
    fun forbidEmbyServerFallback(capabilities: Capabilities, source: JSONObject): Boolean =
        capabilities.disableServerStreamNegotiation

    /**
     * An HLS transcode is taken only when no confirmed advanced-video stream is required, since the
     * server may tone-map it, and only when the URL is an HLS playlist.
     */
    fun canAdoptHls(capabilities: Capabilities, source: JSONObject, transcodingUrl: String): Boolean =
        !capabilities.requireAdvancedVideo &&
            transcodingUrl.substringBefore('?').endsWith(".m3u8", ignoreCase = true)

    // The server codec names with at least one decoder on this device, in the order above.
    private fun decodableCodecs(): List<String> =
        videoMimeTypes.filterValues { decoders(it).isNotEmpty() }.keys.toList()

    /**
     * Every decoder for the type is returned and encoders are left out; any exception while
     * reading the list yields an empty list, which callers read as no decoder.
     */
    private fun decoders(mimeType: String): List<MediaCodecInfo.CodecCapabilities> =
        runCatching {
            // REGULAR_CODECS limits the list to codecs for ordinary buffer-to-buffer use.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals(mimeType, ignoreCase = true) } }
                .map { it.getCapabilitiesForType(mimeType) }
        }.getOrDefault(emptyList())
}
