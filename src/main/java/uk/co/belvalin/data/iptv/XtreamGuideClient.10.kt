package uk.co.belvalin.data.iptv

import android.content.Context
import android.util.Xml
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser

object XtreamGuideClient {
    private const val CacheVersion = 9
    private const val CacheMagic = 0x4D484750
    private val formatterWithSecondsAndZone = xmlTvFormatter("yyyyMMddHHmmss Z")
    private val formatterMinutesAndZone = xmlTvFormatter("yyyyMMddHHmm Z")
    internal val formatterWithSeconds = xmlTvFormatter("yyyyMMddHHmmss")
    internal val formatterMinutes = xmlTvFormatter("yyyyMMddHHmm")

    internal fun GuideCache.toStatus(): GuideCacheStatus = GuideCacheStatus(
        loadedAtMillis = loadedAtMillis,
        cachedChannels = programmesByChannelId.size,
        cachedProgrammes = programmesByChannelId.values.sumOf { it.size },
        needsRefresh = needsRefresh()
    )

    private suspend fun loadXmlTv(
        context: Context,
        session: XtreamSession,
        windowStartEpochSeconds: Long,
        windowEndEpochSeconds: Long
    ): Result<XmlTvSnapshot> = withContext(Dispatchers.IO) {
        runCatching {
            session.loadXmlTvSnapshot(context, windowStartEpochSeconds, windowEndEpochSeconds)
        }
    }

    internal fun isRetryableXmlTvFailure(exception: Exception): Boolean {
        if (exception is IOException) return true

        val message = exception.message.orEmpty().lowercase(Locale.US)
        // Matching is done on lowercased message text because some transport failures arrive as
        // non-IOException types whose only sign is the message.
        return "protocol_error" in message ||
            "stream was reset" in message ||
            "connection reset" in message ||
            "unexpected end of stream" in message || "timeout" in message
    }

    internal fun friendlyXmlTvFailure(exception: Exception): Exception {
        val message = exception.message.orEmpty()

        return when {
            // Messages that are not recognised keep the original exception, so the caller still
            // sees the real cause.
            message.contains("PROTOCOL_ERROR", ignoreCase = true) ||
                message.contains("stream was reset", ignoreCase = true) ||
                message.contains("connection reset", ignoreCase = true) ||
                message.contains("unexpected end of stream", ignoreCase = true) -> {
                IOException(
                    "The IPTV provider closed the TV Guide connection before the download completed. " +
                        "BelvaLin retried the request.",
                    exception
                )
            }

            message.contains("BAD_DECRYPT", ignoreCase = true) ||
                message.contains("SSL library", ignoreCase = true) ||
                message.contains("DECRYPTION_FAILED", ignoreCase = true) -> {
                IOException(
                    "The secure connection to the IPTV provider was interrupted while downloading " +
                        "the TV Guide. BelvaLin retried the request.",
                    exception
                )
            }

            else -> exception
        }
    }

    internal fun parseXmlTv(
        inputStream: InputStream,
        windowStartEpochSeconds: Long,
        windowEndEpochSeconds: Long
    ): XmlTvSnapshot {
        val parser = Xml.newPullParser()
        // Namespace processing is off, so element names are matched as plain local text.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(inputStream, null)

        val programmesByChannelId = mutableMapOf<String, MutableList<XtreamEpgProgramme>>()
        val channelIdByDisplayKey = linkedMapOf<String, String>()

        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when {
                eventType == XmlPullParser.START_TAG &&
                    parser.name.equals("channel", ignoreCase = true) -> {
                    parseXmlTvChannel(parser)?.let { (channelId, displayNames) ->
                        displayNames
                            .flatMap(::displayNameKeys)
                            .forEach { key -> channelIdByDisplayKey.putIfAbsent(key, channelId) }
                    }
                    // parseXmlTvChannel leaves the parser on the closing channel tag, so the
                    // current event is re-read instead of calling next(). This also lets a
                    // START_TAG that was reached straight after the element be matched on the next
                    // pass.
                    eventType = parser.eventType
                }

                eventType == XmlPullParser.START_TAG &&
                    parser.name.equals("programme", ignoreCase = true) -> {
                    parseProgramme(
                        parser = parser,
                        windowStartEpochSeconds = windowStartEpochSeconds,
                        windowEndEpochSeconds = windowEndEpochSeconds
                    )?.let { (channelId, programme) ->
                        programmesByChannelId
                            .getOrPut(channelId) { mutableListOf() }
                            .add(programme)
                    }
                    // As with channels, parseProgramme stops on the closing tag, and the loop
                    // picks up from the parser's current event.
                    eventType = parser.eventType
                }

                else -> eventType = parser.next()
            }
        }

        // Programmes are appended in document order, so each channel's list is sorted by start
        // time here before the snapshot is built.
        return XmlTvSnapshot(
            programmesByChannelId = programmesByChannelId.mapValues { (_, programmes) ->
                programmes.sortedBy { programme ->
                    programme.startEpochSeconds
                }
            },
            channelIdByDisplayKey = channelIdByDisplayKey
        )
    }

    private fun parseXmlTvChannel(parser: XmlPullParser): Pair<String, List<String>>? {
        val channelId = parser.getAttributeValue(null, "id")
            ?.takeIf { it.isNotBlank() }
            ?.let(::normaliseChannelId)

        if (channelId == null) {
            skipTag(parser)
            return null
        }

        val displayNames = mutableListOf<String>()
        // The depth is recorded so that only the end tag at the channel's own depth ends the loop,
        // and a nested element also named channel cannot end it early.
        val depth = parser.depth

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    if (parser.name.equals("display-name", ignoreCase = true)) {
                        val displayName = parser.nextText().trim()
                        if (displayName.isNotBlank()) displayNames += displayName
                    } else {
                        // Unknown child elements are skipped in full, so their descendants are
                        // never mistaken for display-name tags.
                        skipTag(parser)
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (parser.depth == depth && parser.name.equals("channel", ignoreCase = true)) {
                        break
                    }
                }
            }
        }

        return channelId to displayNames
    }

    private fun parseProgramme(
        parser: XmlPullParser,
        windowStartEpochSeconds: Long,
        windowEndEpochSeconds: Long
    ): Pair<String, XtreamEpgProgramme>? {
        val channelId = parser.getAttributeValue(null, "channel")?.let(::normaliseChannelId)
        val startEpochSeconds = parseXmlTvDate(parser.getAttributeValue(null, "start").orEmpty())
        val endEpochSeconds = parseXmlTvDate(parser.getAttributeValue(null, "stop").orEmpty())

        // A programme is dropped if it has no channel, has an unparseable start or stop, or has
        // zero or negative length.
        if (
            channelId == null ||
            startEpochSeconds == null ||
            endEpochSeconds == null ||
            endEpochSeconds <= startEpochSeconds
        ) {
            skipTag(parser)
            return null
        }

        // A programme is kept if any part of it overlaps the window, because both bounds are
        // exclusive. With a window of 100..200, a programme from 50 to 101 is kept, but one from
        // 50 to 100, or one starting at 200, is skipped.
        if (endEpochSeconds <= windowStartEpochSeconds || startEpochSeconds >= windowEndEpochSeconds) {
            skipTag(parser)
            return null
        }

        var title = ""
        var description = ""
        val depth = parser.depth

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    // Unlike the channel loop, other child elements are not skipped. A title or
                    // desc nested inside them would still be read, and the last one seen wins.
                    when (parser.name.lowercase(Locale.US)) {
                        "title" -> title = parser.nextText().trim()
                        "desc" -> description = parser.nextText().trim()
                        else -> Unit
                    }
                }

                XmlPullParser.END_TAG -> {
                    if (parser.depth == depth && parser.name.equals("programme", ignoreCase = true)) {
                        break
                    }
                }
            }
        }

        return channelId to XtreamEpgProgramme(
            title = title.ifBlank { "Programme" },
            description = description,
            startEpochSeconds = startEpochSeconds,
            endEpochSeconds = endEpochSeconds
        )
    }

    // Advances the parser to the end tag that closes the current element.
    private fun skipTag(parser: XmlPullParser) {
        val depth = parser.depth

        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.depth == depth) return
        }
    }

    private fun parseXmlTvDate(value: String): Long? {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return null

        // Only a 12- or 14-digit timestamp at the start of the value is accepted, optionally
        // followed by a +hhmm or -hhmm offset; anything after that is ignored. For example,
        // "20240101203000 +0100" yields both groups, while "202401012030" yields only the date.
        val match = Regex("^(\\d{12}|\\d{14})(?:\\s*([+-]\\d{4}))?")
            .find(trimmed)
            ?: return null

        val rawDate = match.groupValues[1]
        val timezone = match.groupValues.getOrNull(2).orEmpty()
        val hasSeconds = rawDate.length == 14
        val hasTimezone = timezone.isNotBlank()

        val pattern = when {
            hasSeconds && hasTimezone -> "yyyyMMddHHmmss Z"
            hasSeconds -> "yyyyMMddHHmmss"
            hasTimezone -> "yyyyMMddHHmm Z"
            else -> "yyyyMMddHHmm"
        }

        val source = if (hasTimezone) {
            "$rawDate $timezone"
        } else {
            rawDate
        }

        return runCatching {
            val formatter = when (pattern) {
                "yyyyMMddHHmmss Z" -> formatterWithSecondsAndZone
                "yyyyMMddHHmm Z" -> formatterMinutesAndZone
                "yyyyMMddHHmmss" -> formatterWithSeconds
                else -> formatterMinutes
            }

            // Date.time is in milliseconds, so it is divided by 1000 to give epoch seconds. A
            // strict formatter throws on values such as month 13, and runCatching turns that into
            // null, which drops the programme.
            formatter.parse(source)?.time?.div(1000L)
        }.getOrNull()
    }

    private fun xmlTvFormatter(pattern: String): SimpleDateFormat {
        return SimpleDateFormat(pattern, Locale.US).apply {
            isLenient = false
        }
    }

    internal fun resolveZoneLessXmlTvTimeZone(serverTimezone: String?): TimeZone {
        val trimmed = serverTimezone?.trim().orEmpty()
        if (trimmed.isBlank()) return TimeZone.getDefault()

        val resolved = TimeZone.getTimeZone(trimmed)
        // GMT offsets such as "GMT+05:30" count as an explicit request. Any other ID that TimeZone
        // resolves to "GMT" is an unknown name, and the device zone is used instead.
        val explicitUtcZone = trimmed.equals("GMT", ignoreCase = true) ||
            trimmed.equals("UTC", ignoreCase = true) ||
            trimmed.startsWith("GMT+", ignoreCase = true) ||
            trimmed.startsWith("GMT-", ignoreCase = true)

        // Unknown zone IDs resolve to GMT; keep GMT only when it was asked for explicitly.
        if (resolved.id == "GMT" && !explicitUtcZone) {
            return TimeZone.getDefault()
        }

        return resolved
    }

    internal fun cacheFile(context: Context, sessionKey: String): File {
        val cacheDirectory = File(context.filesDir, "belvalin_epg").apply {
            if (!exists()) mkdirs()
        }

        // The session key is hashed to give a file name that is safe to use and has a fixed
        // length, and the key itself is not exposed in the name.
        return File(cacheDirectory, "${sha256(sessionKey)}.bin.gz")
    }

    internal fun writeDiskCache(context: Context, cache: GuideCache) {
        val file = cacheFile(context, cache.sessionKey)
        val temporaryFile = File(file.parentFile, "${file.name}.tmp")

        // The cache is written to a temp file first, so a failure part-way through leaves any
        // earlier cache file untouched.
        DataOutputStream(
            BufferedOutputStream(GZIPOutputStream(FileOutputStream(temporaryFile)))
        ).use { stream ->
            stream.writeInt(CacheMagic)
            // The field order below is the file format, and the reader must match it exactly. Any
            // change to the layout needs CacheVersion bumped so that older files are rejected.
            stream.writeInt(CacheVersion)
            writeString(stream, cache.sessionKey)
            stream.writeLong(cache.loadedAtMillis)
            stream.writeLong(cache.windowStartEpochSeconds)
            stream.writeLong(cache.windowEndEpochSeconds)

            // Each channel is written as its count, then its id, then its programmes; the
            // display-key map follows the same count-first layout.
            stream.writeInt(cache.programmesByChannelId.size)
            cache.programmesByChannelId.forEach { (channelId, programmes) ->
                writeString(stream, channelId)
                stream.writeInt(programmes.size)

                programmes.forEach { programme ->
                    stream.writeLong(programme.startEpochSeconds)
                    stream.writeLong(programme.endEpochSeconds)
                    writeString(stream, programme.title)
                    writeString(stream, programme.description)
                }
            }

            stream.writeInt(cache.channelIdByDisplayKey.size)
            cache.channelIdByDisplayKey.forEach { (key, channelId) ->
                writeString(stream, key)
                writeString(stream, channelId)
            }
        }

        // renameTo can fail if the target exists, or across file systems on some platforms, so the
        // old file is deleted first and copying is the fallback.
        if (file.exists()) file.delete()
        if (!temporaryFile.renameTo(file)) {
            temporaryFile.copyTo(file, overwrite = true)
            temporaryFile.delete()
        }
    }

}
