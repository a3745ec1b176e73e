// Stand-in media for the media server stand-ins and the Xtream panel's .mkv movies and episodes: a
// Matroska stream of an item's run time declaring the audio and subtitle tracks its "MediaStreams" list in
// the data file, with a moment of silence per audio track at the start and a cue point and a subtitle line
// every ten minutes, so a player can read the tracks, seek and play. Audio further on would make the player
// stop loading ahead of a sample it has already passed to an audio sink that takes samples at once, as
// Robolectric's does, and wait there.
package uk.co.belvalin.stubs

import java.io.ByteArrayOutputStream
import org.json.JSONObject

internal object MatroskaStream {
    private const val CUE_INTERVAL_MS = 600_000L
    private const val SAMPLE_RATE = 8_000
    private const val SILENCE_MS = 500

    fun build(runTimeMs: Long, streams: List<JSONObject>): ByteArray {
        val tracks = streams.filter { it.optString("Type") in setOf("Audio", "Subtitle") }
        val times = (0 until runTimeMs step CUE_INTERVAL_MS).toList()
        val clusters = times.map { time -> cluster(time, tracks) }
        val info = element(0x1549A966, uint(0x2AD7B1, 1_000_000) + float(0x4489, runTimeMs.toDouble()) +
            string(0x4D80, "BelvaLin stand-in") + string(0x5741, "BelvaLin stand-in"))
        // The first track is the default one, which the cues point into.
        val trackEntries = element(0x1654AE6B, tracks.mapIndexed { index, track -> trackEntry(index + 1, track, index == 0) }.join())
        // Cluster positions are offsets from the start of the segment's content, which begins with
        // the info, the tracks and these cues; positions take eight bytes, so the cues' size is
        // known before the positions are.
        fun cues(start: Long): ByteArray {
            var position = start
            return element(0x1C53BB6B, times.mapIndexed { index, time ->
                val point = element(0xBB, uint(0xB3, time) + element(0xB7, uint(0xF7, 1) + element(0xF1, long(position))))
                position += clusters[index].size
                point
            }.join())
        }
        val head = (info.size + trackEntries.size).toLong()
        val cues = cues(head + cues(0).size)
        val content = info + trackEntries + cues + clusters.join()
        val ebml = element(0x1A45DFA3, uint(0x4286, 1) + uint(0x42F7, 1) + uint(0x42F2, 4) + uint(0x42F3, 8) +
            string(0x4282, "matroska") + uint(0x4287, 4) + uint(0x4285, 2))
        return ebml + element(0x18538067, content)
    }

    private fun trackEntry(number: Int, track: JSONObject, default: Boolean): ByteArray {
        val audio = track.optString("Type") == "Audio"
        var body = uint(0xD7, number.toLong()) + uint(0x73C5, number.toLong()) + uint(0x83, if (audio) 2 else 0x11) +
            uint(0x88, if (default) 1 else 0) +
            string(0x86, if (audio) "A_PCM/INT/LIT" else "S_TEXT/UTF8") +
            string(0x22B59C, track.optString("Language", "und")) +
            string(0x536E, track.optString("Title"))
        if (audio) {
            body += element(0xE1, float(0xB5, SAMPLE_RATE.toDouble()) + uint(0x9F, channels(track).toLong()) + uint(0x6264, 16))
        }
        return element(0xAE, body)
    }

    private fun cluster(timeMs: Long, tracks: List<JSONObject>): ByteArray {
        val blocks = tracks.mapIndexedNotNull { index, track ->
            val number = index + 1
            if (track.optString("Type") == "Audio") {
                if (timeMs > 0) return@mapIndexedNotNull null
                // Audio is 16-bit PCM at 8 kHz, so half a second of stereo silence is 8,000 × 500
                // / 1000 × 2 bytes × 2 channels = 8,000 zero bytes, far shorter than the segment's
                // declared duration.
                element(0xA3, block(number, ByteArray(SAMPLE_RATE * SILENCE_MS / 1000 * 2 * channels(track))))
            } else {
                element(0xA0, element(0xA1, block(number, "${track.optString("Title")} subtitle".toByteArray())) +
                    uint(0x9B, SILENCE_MS.toLong()))
            }
        }
        return element(0x1F43B675, uint(0xE7, timeMs) + blocks.join())
    }

    // Track number, a timecode of 0 relative to the cluster, and the keyframe flag, then the data.
    private fun block(track: Int, data: ByteArray): ByteArray =
        byteArrayOf((0x80 or track).toByte(), 0, 0, 0x80.toByte()) + data

    private fun channels(track: JSONObject) = track.optInt("Channels", 2)

    private fun element(id: Int, body: ByteArray): ByteArray = id(id) + size(body.size.toLong()) + body

    private fun uint(id: Int, value: Long): ByteArray =
        element(id, long(value).dropWhile { it == 0.toByte() }.ifEmpty { listOf(0.toByte()) }.toByteArray())

    private fun float(id: Int, value: Double): ByteArray = element(id, long(value.toRawBits()))

    private fun long(value: Long): ByteArray = ByteArray(8) { (value shr (56 - 8 * it)).toByte() }

    private fun string(id: Int, value: String): ByteArray = element(id, value.toByteArray(Charsets.UTF_8))

    private fun id(id: Int): ByteArray = when {
        id > 0xFFFFFF -> byteArrayOf((id shr 24).toByte(), (id shr 16).toByte(), (id shr 8).toByte(), id.toByte())
        id > 0xFFFF -> byteArrayOf((id shr 16).toByte(), (id shr 8).toByte(), id.toByte())
        id > 0xFF -> byteArrayOf((id shr 8).toByte(), id.toByte())
        else -> byteArrayOf(id.toByte())
    }

    // Sizes are written in eight bytes, which holds any size the stand-in makes.
    private fun size(value: Long): ByteArray = long(value).also { it[0] = 0x01 }

    private fun List<ByteArray>.join(): ByteArray = ByteArrayOutputStream().also { out -> forEach(out::write) }.toByteArray()
}
