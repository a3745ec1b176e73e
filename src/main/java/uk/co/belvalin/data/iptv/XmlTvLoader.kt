/*
 * Downloads an XMLTV guide from the provider's xmltv.php endpoint, saves it to a temporary cache
 * file, and parses it for the requested epoch-second window, returning the outcome as a Result.
 * loadXmlTv builds the URL with the session credentials and then calls downloadXmlTv up to three
 * times. It waits between attempts only when XtreamGuideClient.isRetryableXmlTvFailure accepts the
 * thrown error. downloadXmlTv streams the response to disk under a 384 MiB cap, parses from that
 * file and deletes it whether it succeeds or fails.
 */
package uk.co.belvalin.data.iptv

import android.content.Context

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl
import okhttp3.Request

internal suspend fun loadXmlTv(
    context: Context,
    session: XtreamSession,
    windowStartEpochSeconds: Long,
    windowEndEpochSeconds: Long
): Result<XtreamGuideClient.XmlTvSnapshot> = withContext(Dispatchers.IO) {
    val providerZone = XtreamGuideClient.resolveZoneLessXmlTvTimeZone(session.account.serverTimezone)
    // The zone is written onto formatters held by XtreamGuideClient, so it is shared state that
    // stays set after this call returns.
    XtreamGuideClient.formatterWithSeconds.timeZone = providerZone
    XtreamGuideClient.formatterMinutes.timeZone = providerZone
    val requestUrl = runCatching {
        XtreamApiTransport.baseUrl(session.serverUrl).newBuilder()
            .addPathSegment("xmltv.php")
            .addQueryParameter("username", session.username)
            .addQueryParameter("password", session.password)
            .build()
    }.getOrElse {
        // An invalid server URL fails at once, before any network attempt.
        return@withContext Result.failure(IllegalArgumentException("The IPTV server URL is not valid."))
    }

    var lastError: Exception? = null
    for (attempt in 1..3) {
        try {
            return@withContext downloadXmlTv(
                requestUrl = requestUrl,
                context = context,
                attempt = attempt,
                windowStartEpochSeconds = windowStartEpochSeconds,
                windowEndEpochSeconds = windowEndEpochSeconds
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being retried or turned
            // into a failure result.
            throw error
        } catch (error: Exception) {
            lastError = error
            // Transient failures are retried with a back-off that grows per attempt.
            if (attempt < 3 && XtreamGuideClient.isRetryableXmlTvFailure(error)) {
                // The delay is 700 ms after attempt 1 and 1400 ms after attempt 2. A failure on
                // attempt 3 goes straight to the failure branch.
                delay(700L * attempt)
            } else {
                return@withContext Result.failure(XtreamGuideClient.friendlyXmlTvFailure(error))
            }
        }
    }
    Result.failure(XtreamGuideClient.friendlyXmlTvFailure(lastError ?: IOException("The IPTV provider TV Guide could not be downloaded.")))
}

private fun downloadXmlTv(
    requestUrl: HttpUrl,
    context: Context,
    attempt: Int,
    windowStartEpochSeconds: Long,
    windowEndEpochSeconds: Long
): Result<XtreamGuideClient.XmlTvSnapshot> {
    val temporaryFile = try {
        File.createTempFile("belvalin_xmltv_", ".xml", context.cacheDir)
    } catch (error: Exception) {
        return Result.failure(error)
    }
    try {
        val request = Request.Builder()
            .url(requestUrl)
            .header("User-Agent", "BelvaLin/0.6.3 AndroidTV")
            .get()
            .build()
        XtreamGuideClient.xmlTvClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                val error = IOException("TV Guide request returned HTTP ${response.code}.")
                // Listed statuses on attempts 1 and 2 are thrown so the loop in loadXmlTv can
                // retry. Any other status is returned rather than thrown, so it is never retried.
                if (attempt < 3 && response.code in setOf(408, 425, 429, 500, 502, 503, 504)) {
                    throw error
                }
                return Result.failure(error)
            }
            val body = response.body
            val declaredLength = body.contentLength()
            // contentLength is -1 when the length is unknown, so only an explicit zero is rejected
            // here. Unknown lengths are limited by the byte count while streaming.
            if (declaredLength == 0L) return Result.failure(Exception("The IPTV provider returned an empty TV Guide."))
            // 384 MiB
            if (body.contentLength() > 402653184L) return Result.failure(Exception("The IPTV provider TV Guide is too large for this device."))
            body.byteStream().buffered(64 * 1024).use { input ->
                FileOutputStream(temporaryFile).buffered(64 * 1024).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var totalBytes = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        totalBytes += read.toLong()
                        // Counting bytes during the copy also enforces the cap when no length was
                        // declared. 402653184 is 384 × 1024 × 1024.
                        if (totalBytes > 402653184L) {
                            throw IOException("The IPTV provider TV Guide exceeded BelvaLin's safe download limit.")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
        // Parsing reads the saved file, so the HTTP response is already closed by this point.
        val snapshot = temporaryFile.inputStream().buffered(64 * 1024).use { input ->
            XtreamGuideClient.parseXmlTv(input, windowStartEpochSeconds, windowEndEpochSeconds)
        }
        // all() is true on an empty map, so a guide with no channels is also rejected.
        if (snapshot.programmesByChannelId.values.all { it.isEmpty() }) {
            return Result.failure(Exception("The IPTV provider returned a TV Guide with no usable programmes."))
        }
        return Result.success(snapshot)
    } finally {
        // runCatching keeps a failed delete from replacing the returned result or the thrown
        // exception.
        runCatching { temporaryFile.delete() }
    }
}
