package uk.co.belvalin.data.iptv

import android.content.Context
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream

object XtreamGuideClient {
    private const val cacheMagic = 0x4D484750
    private const val cacheVersion = 9

    internal fun readDiskCache(context: Context, sessionKey: String): GuideCache? {
        val file = cacheFile(context, sessionKey)
        if (!file.exists()) return null
        return try {
            DataInputStream(BufferedInputStream(GZIPInputStream(FileInputStream(file)))).use { input ->
                if (input.readInt() != cacheMagic || input.readInt() != cacheVersion) return null
                val storedSessionKey = readString(input)
                // The file name is derived from the session key, but the stored key is compared
                // too, so another session's data is never returned.
                if (storedSessionKey != sessionKey) return null
                val loadedAtMillis = input.readLong()
                val windowStartEpochSeconds = input.readLong()
                val windowEndEpochSeconds = input.readLong()
                val channelCount = input.readInt()
                // Counts are bounded before being used as map or list capacities, so a corrupt
                // header cannot request a huge allocation.
                if (channelCount !in 0..100_000) return null
                val programmesByChannelId = HashMap<String, List<XtreamEpgProgramme>>(channelCount)
                repeat(channelCount) {
                    val channelId = readString(input)
                    val programmeCount = input.readInt()
                    if (programmeCount !in 0..20_000) return null
                    val programmes = ArrayList<XtreamEpgProgramme>(programmeCount)
                    repeat(programmeCount) {
                        // Times are stored ahead of the two strings in each programme record.
                        val startEpochSeconds = input.readLong()
                        val endEpochSeconds = input.readLong()
                        programmes += XtreamEpgProgramme(
                            channelId = readString(input),
                            title = readString(input),
                            startEpochSeconds = startEpochSeconds,
                            endEpochSeconds = endEpochSeconds
                        )
                    }
                    programmesByChannelId[channelId] = programmes
                }
                val displayKeyCount = input.readInt()
                if (displayKeyCount !in 0..250_000) return null
                val channelIdByDisplayKey = HashMap<String, String>(displayKeyCount)
                repeat(displayKeyCount) {
                    // The key is read before the value, matching the write order; swapping the
                    // reads would invert the map.
                    channelIdByDisplayKey[readString(input)] = readString(input)
                }
                GuideCache(
                    sessionKey = storedSessionKey,
                    loadedAtMillis = loadedAtMillis,
                    windowStartEpochSeconds = windowStartEpochSeconds,
                    windowEndEpochSeconds = windowEndEpochSeconds,
                    programmesByChannelId = programmesByChannelId,
                    channelIdByDisplayKey = channelIdByDisplayKey
                )
            }
        } catch (_: Exception) {
            runCatching { file.delete() }
            null
        }
    }

    private fun writeString(output: DataOutputStream, value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    private fun readString(input: DataInputStream): String {
        val length = input.readInt()
        // Upper bound is 4 MiB of UTF-8 bytes; must match what writeString can emit or valid
        // caches are rejected.
        if (length !in 0..4_194_304) throw IllegalStateException("Invalid TV Guide cache string length.")
        val bytes = ByteArray(length)
        input.readFully(bytes)
        return String(bytes, Charsets.UTF_8)
    }

    private fun displayNameKeys(value: String): List<String> {
        val candidates = mutableListOf(value)
        // Also index the name after a ':' or '|' separator and without a leading "[...]" tag.
        value.substringAfterLast(':').takeIf { it != value }?.let(candidates::add)
        value.substringAfterLast('|').takeIf { it != value }?.let(candidates::add)
        // Only a bracketed tag at the very start is removed, and only if something non-blank
        // remains.
        value.replace(Regex("^\\s*\\[[^]]+\\]\\s*"), "").takeIf { it != value && it.isNotBlank() }?.let(candidates::add)
        // Keep the remainder after a short prefix separated by " - ".
        value.split(" - ", limit = 2).takeIf {
            // The prefix must be at most 10 characters after trimming, so "UK - BBC One" keeps
            // "BBC One" while a long title containing " - " is not split.
            it.size == 2 && it[0].trim().length <= 10
        }?.getOrNull(1)?.takeIf { it.isNotBlank() }?.let(candidates::add)
        return candidates
            .map {
                // Normalisation: lowercase, "&" becomes " and ", every run of other
                // non-alphanumerics becomes one space. "Sky Sports 1 HD" gives "sky sports 1 hd".
                it.lowercase(Locale.US)
                    .replace("&", " and ")
                    .replace(Regex("[^a-z0-9]+"), " ")
                    .trim()
                    .replace(Regex("\\s+"), " ")
            }
            .filter(String::isNotBlank)
            .flatMap { normalised ->
                val unqualified = normalised
                    .replace(Regex("\\b(uhd|fhd|hd|sd|4k|hevc|h265|h264)\\b"), " ")
                    .trim()
                    .replace(Regex("\\s+"), " ")
                listOf("display:$normalised", "display:$unqualified")
            }
            .filterNot { it == "display:" }
            .distinct()
    }

    private fun normaliseChannelId(value: String): String = value.trim().lowercase(Locale.US)

    internal fun buildSessionKey(session: XtreamSession): String {
        // Case and trailing slashes are removed so equivalent URLs share one cache.
        val serverUrl = session.serverUrl.trim().trimEnd('/').lowercase(Locale.US)
        // The password appears only as its String.hashCode(), so changing it changes the key and
        // invalidates the cache.
        return "$serverUrl|${session.username}|${session.password.hashCode()}"
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    internal data class GuideCache(
        val sessionKey: String,
        val loadedAtMillis: Long,
        val windowStartEpochSeconds: Long,
        val windowEndEpochSeconds: Long,
        val programmesByChannelId: Map<String, List<XtreamEpgProgramme>>,
        val channelIdByDisplayKey: Map<String, String> = emptyMap()
    )

    data class GuideCacheStatus(
        val loadedAtMillis: Long,
        val channelCount: Int,
        val programmeCount: Int,
        val needsRefresh: Boolean
    )
}
