// Stand-in media in MP4 boxes for the Xtream and Plex stand-ins: one timed-text track (3GPP, an empty cue
// every ten minutes) of an item's run time, as a whole file (the panel's .mp4 movies and episodes) or cut into
// an init segment and one fragment per ten minutes (the Plex transcoder's HLS), so a player reads the
// duration, seeks and plays. Text, not audio: a player plays it on its own clock, so the position moves with
// time; under Robolectric an audio track's position runs ahead as fast as audio is written.
package uk.co.belvalin.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * box() puts a four-byte big-endian size (eight plus the body) and the type in front of each body,
 * and full() adds a version-and-flags word first, so boxes are built from the inside out.
 * lengths() splits the run time: 1,500,000 ms gives 600000, 600000 and 300000. fragment() throws
 * past the end of that list, so callers check the index first. file() and fragment() build moov or
 * moof once to learn its size, then again with the real offsets. The first cue sits after ftyp's
 * 28 bytes, the moov and the mdat's 8-byte header.
 */
internal object Mp4Stream {
    /** How long each sample (and each HLS fragment) lasts; the last one is shorter. */
    const val INTERVAL_MS = 600_000L

    // A 3GPP text sample holding no text (its length, 0); each sample lasts the whole interval.
    private val cue = ByteArray(2)

    /** The length of each sample in milliseconds (the timescale used throughout). */
    fun lengths(runTimeMs: Long): List<Long> = (0 until runTimeMs step INTERVAL_MS).map { minOf(INTERVAL_MS, runTimeMs - it) }

    /** A whole file: the sample table points into the mdat that follows the movie box. */
    fun file(runTimeMs: Long): ByteArray {
        val lengths = lengths(runTimeMs)
        // The movie box's size doesn't depend on the offsets it holds, so it is built twice.
        fun movie(dataStart: Int) = movie(runTimeMs, lengths, List(lengths.size) { dataStart + it * cue.size }, fragmented = false)
        val head = ftyp.size + movie(0).size + 8
        return ftyp + movie(head) + box("mdat", List(lengths.size) { cue }.join())
    }

    /** The HLS init segment: the track with empty sample tables, its samples coming in fragments. */
    fun init(runTimeMs: Long): ByteArray = ftyp + movie(runTimeMs, emptyList(), emptyList(), fragmented = true)

    /** Fragment [index]: one sample starting at index x ten minutes. */
    fun fragment(runTimeMs: Long, index: Int): ByteArray {
        val length = lengths(runTimeMs)[index]
        fun moof(dataOffset: Int) = box("moof",
            full("mfhd", int(index + 1)),
            box("traf",
                // default-base-is-moof: the data offset counts from the start of this box.
                full("tfhd", int(1), flags = 0x020000),
                full("tfdt", long(index * INTERVAL_MS), version = 1),
                // One sample: data offset, duration and size given.
                full("trun", int(1), int(dataOffset), int(length), int(cue.size), flags = 0x000301),
            ),
        )
        val moof = moof(moof(0).size + 8)
        return moof + box("mdat", cue)
    }

    private val ftyp = box("ftyp", "isom".toByteArray(), int(0x200), "isomiso6mp41".toByteArray())

    private fun movie(runTimeMs: Long, lengths: List<Long>, offsets: List<Int>, fragmented: Boolean): ByteArray {
        // Text sample entry: reserved, data reference 1; the player's defaults stand for the style.
        val tx3g = box("tx3g", ByteArray(6), short(1))
        val stbl = box("stbl",
            full("stsd", int(1), tx3g),
            full("stts", int(lengths.size), lengths.map { int(1) + int(it) }.join()),
            // One sample to a chunk, each chunk's offset given.
            full("stsc", *(if (lengths.isEmpty()) arrayOf(int(0)) else arrayOf(int(1), int(1), int(1), int(1)))),
            full("stsz", int(0), int(lengths.size), List(lengths.size) { int(cue.size) }.join()),
            full("stco", int(offsets.size), offsets.map(::int).join()),
        )
        val dinf = box("dinf", full("dref", int(1), full("url ", flags = 1)))
        val mdia = box("mdia",
            full("mdhd", int(0), int(0), int(1000), int(runTimeMs), short(0x55C4), short(0)),
            full("hdlr", int(0), "text".toByteArray(), ByteArray(13)),
            box("minf", full("nmhd"), dinf, stbl),
        )
        val tkhd = full("tkhd", int(0), int(0), int(1), int(0), int(runTimeMs), ByteArray(8), short(0), short(0),
            short(0x0100), short(0), matrix, int(0), int(0), flags = 7)
        val mvhd = full("mvhd", int(0), int(0), int(1000), int(runTimeMs), int(0x00010000), short(0x0100), ByteArray(10),
            matrix, ByteArray(24), int(2))
        val mvex = if (fragmented) box("mvex", full("trex", int(1), int(1), int(0), int(0), int(0))) else ByteArray(0)
        return box("moov", mvhd, box("trak", tkhd, mdia), mvex)
    }

    private val matrix = listOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000).map(::int).join()

    private fun box(type: String, vararg body: ByteArray): ByteArray {
        val content = body.toList().join()
        return int(8 + content.size) + type.toByteArray() + content
    }

    // A full box: version and flags before the body.
    private fun full(type: String, vararg body: ByteArray, version: Int = 0, flags: Int = 0): ByteArray =
        box(type, int((version shl 24) or flags), *body)

    private fun int(value: Int): ByteArray = ByteBuffer.allocate(4).putInt(value).array()

    private fun int(value: Long): ByteArray = int(value.toInt())

    private fun short(value: Int): ByteArray = ByteBuffer.allocate(2).putShort(value.toShort()).array()

    private fun long(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()

    private fun List<ByteArray>.join(): ByteArray = ByteArrayOutputStream().also { out -> forEach(out::write) }.toByteArray()
}
