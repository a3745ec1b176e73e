/*
 * Decides whether a stream's EPG programme is still in its archive, then builds the timeshift URL
 * from the credentials, the whole-minute duration, the start time in the server's timezone and the
 * stream id.
 */
package uk.co.belvalin.data.iptv

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * True only for a positive-length, already ended programme of at most one day that starts within
 * the archive window.
 */
fun XtreamStream.canCatchUp(
    programme: XtreamEpgProgramme,
    nowSeconds: Long = System.currentTimeMillis() / 1000,
): Boolean {
    val durationSeconds = programme.endEpochSeconds - programme.startEpochSeconds
    return tvArchiveDays > 0 &&
        programme.endEpochSeconds > programme.startEpochSeconds &&
        programme.endEpochSeconds <= nowSeconds &&
        programme.startEpochSeconds >= nowSeconds - tvArchiveDays.toLong() * 86_400 &&
        durationSeconds <= 24 * 60 * 60
}

fun buildXtreamCatchUpUrl(
    session: XtreamSession,
    stream: XtreamStream,
    programme: XtreamEpgProgramme,
    nowSeconds: Long = System.currentTimeMillis() / 1000,
): String? {
    if (!stream.canCatchUp(programme, nowSeconds)) return null

    // Unknown or missing IDs fall back to UTC, since getTimeZone would silently give GMT.
    val serverTimezone = session.account.serverTimezone
        ?.takeIf { it in TimeZone.getAvailableIDs() }
        ?: "UTC"
    val format = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply {
        timeZone = TimeZone.getTimeZone(serverTimezone)
    }
    val archiveStartText = format.format(Date(programme.startEpochSeconds * 1000))

    // Duration in whole minutes, counted from the start rounded down to the minute.
    val startOffset = programme.startEpochSeconds.mod(60)
    val alignedStart = programme.startEpochSeconds - startOffset
    // Rounds up. For example, start 10:00:30 and end 11:00:10 give (3610 + 59) / 60 = 61 minutes.
    val duration = (programme.endEpochSeconds - alignedStart + 59) / 60

    // Returns null instead of throwing if building the URL fails.
    return runCatching {
        XtreamApiTransport.baseUrl(session.serverUrl).newBuilder()
            .addPathSegment("timeshift")
            .addPathSegment(session.username)
            .addPathSegment(session.password)
            .addPathSegment(duration.toString())
            .addPathSegment(archiveStartText)
            .addPathSegment("${stream.id}.ts")
            .build()
            .toString()
    }.getOrNull()
}
