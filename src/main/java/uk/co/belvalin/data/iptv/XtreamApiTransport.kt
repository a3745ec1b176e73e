/*
 * Fetches Xtream-style player API responses over HTTP and turns them into JSON, bounded text or
 * mapped item lists, with caps on size, item count, nesting and string length. Callers build a URL
 * with buildApiUrl, which uses baseUrl. They then call one of the execute functions. All but
 * executeTextFastEpg go through executeWithRetries on the main client, which makes up to three
 * attempts and swaps the user agent on the last one. Small bodies pass through readLimitedText and
 * normaliseSmallJson. Lists are streamed through readCollectionValue, which unwraps wrapper keys
 * and JSON embedded in strings and builds each object with readObject and readValue before handing
 * it to the mapper. The two OkHttp clients and their dispatchers and connection pools are the only
 * shared state.
 */
package uk.co.belvalin.data.iptv

import android.util.JsonReader
import android.util.JsonToken
import java.io.ByteArrayOutputStream
import java.io.StringReader
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Small, defensive Xtream Codes HTTP client.
 */
internal object XtreamApiTransport {
    /** Used only for the last attempt, after the normal agent has failed. */
    private const val FALLBACK_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 12; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

    /**
     * Sent on every fast EPG request and on the first two attempts of executeWithRetries.
     */
    private const val NORMAL_USER_AGENT = "BelvaLin/0.5.2 AndroidTV"

    /** First request, one retry after transient failures, and one fallback-UA attempt. */
    private const val MAX_ATTEMPTS = 3

    /**
     * Byte cap for bodies read through readLimitedText unless the caller passes its own limit.
     */
    private const val MAX_SMALL_RESPONSE_BYTES = 4 * 1024 * 1024
    private const val MAX_EMBEDDED_JSON_CHARS = 4 * 1024 * 1024
    /**
     * Cap on each string value kept by readValue, and the largest initial buffer readLimitedText
     * allocates.
     */
    private const val MAX_PROVIDER_STRING_CHARS = 32 * 1024
    /**
     * Fields after this many in one object are consumed and dropped, so the reader stays aligned
     * with the stream.
     */
    private const val MAX_NESTED_FIELDS = 256
    /**
     * Elements after this many in one nested array are skipped in the same way.
     */
    private const val MAX_NESTED_ARRAY_ITEMS = 96

    /**
     * Signals an exceeded size or count cap; executeWithRetries rethrows it at once, so an
     * oversized response is never fetched again.
     */
    private class ProviderCatalogueLimitException(message: String) : Exception(message)

    private val dispatcher = Dispatcher().apply {
        maxRequests = 4
        maxRequestsPerHost = 2
    }

    /**
     * Shared by every retried request; the long read and call timeouts allow for large catalogue
     * bodies that arrive slowly.
     */
    private val client = OkHttpClient.Builder()
        .dispatcher(dispatcher)
        .connectionPool(ConnectionPool(maxIdleConnections = 5, keepAliveDuration = 5, timeUnit = TimeUnit.MINUTES))
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * EPG requests use a separate queue and a client with shorter timeouts.
     */
    private val fastEpgDispatcher = Dispatcher().apply {
        maxRequests = 8
        maxRequestsPerHost = 8
    }

    /**
     * The short timeouts and disabled connection retry make an EPG request fail fast, because
     * executeTextFastEpg makes only one attempt.
     */
    private val fastEpgClient = OkHttpClient.Builder()
        .dispatcher(fastEpgDispatcher)
        .connectionPool(ConnectionPool(maxIdleConnections = 8, keepAliveDuration = 2, timeUnit = TimeUnit.MINUTES))
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    fun buildApiUrl(
        serverUrl: String,
        username: String,
        password: String,
        action: String? = null,
        parameters: Map<String, String> = emptyMap()
    ): HttpUrl {
        // The username is trimmed but the password is passed as given, so spaces in a password are
        // kept. The path segment is appended to the normalised base, which always ends in a slash.
        val builder = baseUrl(serverUrl)
            .newBuilder()
            .addPathSegment("player_api.php")
            .addQueryParameter("username", username.trim())
            .addQueryParameter("password", password)
        // A blank action is left out entirely rather than sent as an empty parameter; the extra
        // parameters follow in the map's iteration order.
        if (!action.isNullOrBlank()) builder.addQueryParameter("action", action)
        parameters.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        return builder.build()
    }

    fun baseUrl(rawServerUrl: String): HttpUrl {
        val trimmed = rawServerUrl.trim().trimEnd(*charArrayOf())
        require(trimmed.isNotBlank()) { "The IPTV server URL is not valid." }
        // A value without a scheme gets http, so a bare host and port becomes an http URL; an
        // unparseable value raises the same message as a blank one.
        val normalised = if ("://" in trimmed) trimmed else "http://$trimmed"
        val url = normalised.toHttpUrlOrNull()
            ?: throw IllegalArgumentException("The IPTV server URL is not valid.")
        val encodedPath = buildString {
            val source = url.encodedPath.trimEnd(*charArrayOf())
            val suffix = listOf("", "", "").firstOrNull {
                source.endsWith(it, ignoreCase = true)
            }
            append(if (suffix == null) source else source.dropLast(suffix.length))
            // The trailing slash makes relative resolution in normaliseAssetUrl append to the path
            // instead of replacing its last segment.
            if (!endsWith('/')) append('/')
        }
        // Query and fragment are removed so that credentials or parameters pasted with the server
        // address do not leak into built URLs.
        return url.newBuilder()
            .encodedPath(encodedPath)
            .query(null)
            .fragment(null)
            .build()
    }

    /**
     * Returns null when the value is blank or the literal text null or false, and returns absolute
     * http and https values unchanged.
     */
    fun normaliseAssetUrl(serverUrl: String, rawValue: String?): String? {
        val candidate = rawValue.cleanString(8_192) ?: return null
        if (candidate.startsWith("http://", ignoreCase = true) ||
            candidate.startsWith("https://", ignoreCase = true)
        ) {
            return candidate
        }
        // If the server URL cannot be parsed, the cleaned value is returned unresolved rather than
        // failing.
        val base = runCatching { baseUrl(serverUrl) }.getOrNull() ?: return candidate
        return if (candidate.startsWith("//")) {
            "${base.scheme}:$candidate"
        } else {
            base.resolve(candidate)?.toString() ?: candidate
        }
    }

    fun normaliseContainerExtension(rawValue: String?, fallback: String): String {
        val extension = rawValue
            ?.trim()
            ?.removePrefix(".")
            ?.substringBefore('?')
            ?.substringBefore('#')
            ?.lowercase(Locale.ROOT)
        // A dot, query and fragment are stripped first, so ".MKV?token=1" gives "mkv". A result
        // shorter than 2 or longer than 10 characters, or containing punctuation, yields the
        // fallback instead.
        return extension?.takeIf {
            it.length in 2..10 && it.all(Char::isLetterOrDigit)
        } ?: fallback
    }

    fun executeJsonObject(url: HttpUrl, serviceName: String): JSONObject =
        executeWithRetries(url, serviceName) { response ->
            val body = readLimitedText(response, MAX_SMALL_RESPONSE_BYTES)
            val normalised = normaliseSmallJson(body)
            // When a provider wraps the object in an array, the first element is used; an array
            // whose first element is not an object fails.
            if (normalised.startsWith("[")) {
                JSONArray(normalised).optJSONObject(0)
                    ?: throw ProviderResponseException("$serviceName returned a JSON array rather than an object.")
            } else {
                JSONObject(normalised)
            }
        }

    /**
     * Shares the retry, size cap and JSON prefix trimming of executeJsonObject but returns the
     * text without parsing it.
     */
    fun executeText(
        url: HttpUrl,
        serviceName: String,
        maximumBytes: Int = MAX_SMALL_RESPONSE_BYTES
    ): String = executeWithRetries(url, serviceName) { response ->
        normaliseSmallJson(readLimitedText(response, maximumBytes))
    }


    /**
     * Single-attempt fetch on the fast EPG client.
     */
    fun executeTextFastEpg(
        url: HttpUrl,
        serviceName: String,
        maximumBytes: Int = MAX_SMALL_RESPONSE_BYTES
    ): String {
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", NORMAL_USER_AGENT)
            .header("Accept", "application/json, text/plain, */*")
            .get()
            .build()
        // One attempt only; a non-2xx status or an oversized body fails straight to the caller.
        fastEpgClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw ProviderResponseException("$serviceName returned HTTP ${response.code}.")
            }
            return normaliseSmallJson(readLimitedText(response, maximumBytes))
        }
    }

    fun <T> executeObjectArray(
        url: HttpUrl,
        operation: String,
        maxItems: Int,
        mapper: (JSONObject) -> T?
    ): List<T> = executeWithRetries(url, operation) { response ->
        val charset = response.body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        response.body.byteStream().use { stream ->
            stream.bufferedReader(charset).use { reader ->
                // Skip a leading byte-order mark, if present.
                reader.mark(1)
                // One character is read and pushed back unless it is U+FEFF, so a BOM-prefixed
                // body still starts at its first token.
                if (reader.read() != 0xFEFF) reader.reset()
                JsonReader(reader).use { json ->
                    json.isLenient = true
                    // Lenient mode lets the reader accept the loose syntax some providers send,
                    // such as unquoted names.
                    readCollection(json, maxItems, mapper)
                }
            }
        }
    }

    private fun <T> executeWithRetries(
        url: HttpUrl,
        serviceName: String,
        parser: (Response) -> T
    ): T {
        var lastError: Exception? = null
        // Attempt indexes run 0, 1 and 2; index 2 is the last attempt and uses the fallback agent.
        repeat(MAX_ATTEMPTS) { attempt ->
            // The first two attempts use the normal agent; the last one uses the fallback agent.
            val userAgent = if (attempt == 2) FALLBACK_USER_AGENT else NORMAL_USER_AGENT
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json, text/plain, */*")
                .get()
                .build()

            try {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) return parser(response)
                    val message = "$serviceName returned HTTP ${response.code}."
                    // 403 and 406 count as retryable only on attempts 0 and 1. Temporary statuses
                    // such as 429 or 503 always do.
                    if (!response.code.isRetryableHttpStatus(attempt)) {
                        throw ProviderResponseException(message)
                    }
                    lastError = ProviderResponseException(message)
                    // Any Retry-After header is honoured here, before the next attempt.
                    sleepBeforeRetry(attempt, response.header("Retry-After"))
                }
            } catch (exception: ProviderCatalogueLimitException) {
                // Must come before the general handler below so that a size or count cap is never
                // retried.
                throw exception
            } catch (exception: ProviderResponseException) {
                // On the last attempt the exception surfaces as is, keeping its specific message.
                if (attempt >= MAX_ATTEMPTS - 1) throw exception
                lastError = exception
                sleepBeforeRetry(attempt, retryAfterHeader = null)
            } catch (exception: Exception) {
                lastError = exception
                // Network and parse errors are remembered and retried; after the last one the loop
                // ends and the summary exception below is thrown.
                if (attempt < MAX_ATTEMPTS - 1) sleepBeforeRetry(attempt, retryAfterHeader = null)
            }
        }
        // The message appends the last error's text when there is any, for example "Live streams
        // could not be loaded: timeout".
        throw ProviderResponseException(
            "$serviceName could not be loaded${lastError?.message?.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()}",
            lastError
        )
    }

    private fun sleepBeforeRetry(attempt: Int, retryAfterHeader: String?) {
        val retryAfterMs = retryAfterHeader
            ?.trim()
            ?.toLongOrNull()
            ?.coerceIn(0, 5)
            ?.times(1_000L)
        val backoffMs = when (attempt) {
            0 -> 450L
            1 -> 1_250L
            else -> 2_500L
        }
        try {
            // Without a usable header, the waits are 450 ms, 1250 ms and then 2500 ms by attempt
            // index.
            Thread.sleep(retryAfterMs ?: backoffMs)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so that callers on this thread can still see the
            // cancellation.
            Thread.currentThread().interrupt()
        }
    }

    private fun readLimitedText(response: Response, maximumBytes: Int): String {
        val charset = response.body.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
        // The body charset comes from Content-Type, defaulting to UTF-8, and decoding happens only
        // after all bytes are read, so a multi-byte character split across buffers decodes
        // correctly.
        val bytes = ByteArrayOutputStream(minOf(maximumBytes, MAX_PROVIDER_STRING_CHARS))
        val buffer = ByteArray(8 * 1024)
        var total = 0
        response.body.byteStream().use { input ->
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                // The check runs before the chunk is written, so the buffer never holds more than
                // maximumBytes.
                if (total > maximumBytes) {
                    throw ProviderCatalogueLimitException(
                        "The IPTV provider returned an unexpectedly large $maximumBytes-byte response for a small API request."
                    )
                }
                bytes.write(buffer, 0, count)
            }
        }
        return String(bytes.toByteArray(), charset)
    }

    private fun normaliseSmallJson(raw: String): String {
        val trimmed = raw.trimStart(*charArrayOf()).trim()
        if (trimmed.isBlank()) throw ProviderResponseException("The IPTV provider returned an empty response.")
        // An HTML page at the start of the body, such as a login or error page, is rejected with a
        // clear message instead of a JSON parse error.
        if (trimmed.startsWith("<html", ignoreCase = true) ||
            trimmed.startsWith("<!doctype", ignoreCase = true)
        ) {
            throw ProviderResponseException(
                "The IPTV provider returned an HTML page instead of Xtream JSON."
            )
        }
        // Leading text is cut only when a bracket starts within the first 4096 characters. For
        // example, callback({...}) starts from index 9, while a body whose first bracket lies
        // further in is returned unchanged.
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) return trimmed
        val firstObject = trimmed.indexOf('{')
        val firstArray = trimmed.indexOf('[')
        val start = listOf(firstObject, firstArray).filter { it in 0..4_096 }.minOrNull() ?: -1
        return if (start > 0) trimmed.substring(start) else trimmed
    }

    private fun <T> readCollection(
        reader: JsonReader,
        maxItems: Int,
        mapper: (JSONObject) -> T?
    ): List<T> {
        val output = ArrayList<T>()
        readCollectionValue(reader, output, maxItems, mapper, wrapperDepth = 0)
        return output
    }

    /**
     * Walks any JSON value and collects every object the mapper accepts into output. It descends
     * into arrays, wrapper-named keys and JSON text held inside strings. wrapperDepth counts those
     * descents.
     */
    private fun <T> readCollectionValue(
        reader: JsonReader,
        output: ArrayList<T>,
        maxItems: Int,
        mapper: (JSONObject) -> T?,
        wrapperDepth: Int
    ) {
        // The count is checked on entry and before each array element, so with a maxItems of 500
        // the 501st candidate aborts the whole import.
        if (output.size >= maxItems) {
            throw ProviderCatalogueLimitException(
                "The provider catalogue contains more than $maxItems entries. BelvaLin stopped the import to protect this device from running out of memory."
            )
        }
        when (reader.peek()) {
            JsonToken.BEGIN_ARRAY -> {
                reader.beginArray()
                while (reader.hasNext()) {
                    if (output.size >= maxItems) {
                        throw ProviderCatalogueLimitException(
                            "The provider catalogue contains more than $maxItems entries. BelvaLin stopped the import to protect this device from running out of memory."
                        )
                    }
                    when (reader.peek()) {
                        // An object element is fully materialised and passed to the mapper; a null
                        // result drops it. Nested arrays inside an array are skipped.
                        JsonToken.BEGIN_OBJECT -> mapper(readObject(reader, depth = 0))?.let(output::add)
                        // String elements may hold serialised JSON, which is parsed at the same
                        // wrapperDepth.
                        JsonToken.STRING -> readEmbeddedValue(reader.nextString(), output, maxItems, mapper, wrapperDepth)
                        JsonToken.NULL -> reader.nextNull()
                        else -> reader.skipValue()
                    }
                }
                reader.endArray()
            }
            JsonToken.BEGIN_OBJECT -> {
                // Wrapper objects nested more than three levels deep are skipped whole.
                if (wrapperDepth > 3) {
                    reader.skipValue()
                    return
                }
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    when (reader.peek()) {
                        JsonToken.BEGIN_OBJECT -> {
                            // A keyed map such as {"1":{...},"2":{...}} maps each value as one
                            // item, while an object under a name like data or movies is unwrapped
                            // further.
                            if (name.isWrapperName()) {
                                readCollectionValue(reader, output, maxItems, mapper, wrapperDepth + 1)
                            } else {
                                // A single Xtream response object is not a wrapper collection.
                                mapper(readObject(reader, depth = 0))?.let(output::add)
                            }
                        }
                        // An array under any key is searched as a collection.
                        JsonToken.BEGIN_ARRAY -> readCollectionValue(reader, output, maxItems, mapper, wrapperDepth + 1)
                        // A string is parsed as embedded JSON only under a wrapper name; other
                        // string fields are ignored.
                        JsonToken.STRING -> if (name.isWrapperName()) {
                            readEmbeddedValue(reader.nextString(), output, maxItems, mapper, wrapperDepth + 1)
                        } else {
                            reader.skipValue()
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
            }
            // A top-level string body, or one reached through a wrapper, may itself be serialised
            // JSON.
            JsonToken.STRING -> readEmbeddedValue(reader.nextString(), output, maxItems, mapper, wrapperDepth + 1)
            JsonToken.NULL -> reader.nextNull()
            JsonToken.BOOLEAN -> reader.nextBoolean()
            // Numbers and booleans at collection level carry no items and are just consumed.
            JsonToken.NUMBER -> reader.skipValue()
            JsonToken.END_ARRAY,
            JsonToken.END_OBJECT,
            JsonToken.NAME,
            JsonToken.END_DOCUMENT -> reader.skipValue()
        }
    }

    private fun <T> readEmbeddedValue(
        embedded: String,
        output: ArrayList<T>,
        maxItems: Int,
        mapper: (JSONObject) -> T?,
        wrapperDepth: Int
    ) {
        // The embedded text is cut to MAX_EMBEDDED_JSON_CHARS; any text not starting with a
        // bracket is ignored.
        val trimmed = embedded.trim().take(MAX_EMBEDDED_JSON_CHARS)
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            // The inner reader shares output and maxItems, so items found in embedded JSON count
            // towards the same limit.
            JsonReader(StringReader(trimmed)).use { embedded ->
                embedded.isLenient = true
                readCollectionValue(embedded, output, maxItems, mapper, wrapperDepth)
            }
        }
    }

    /**
     * Matching ignores case, so "Data" and "MOVIES" are both treated as wrappers.
     */
    private fun String.isWrapperName(): Boolean = when (lowercase(Locale.ROOT)) {
        "channels", "movies", "series", "streams", "items", "data", "results", "result", "categories" -> true
        else -> false
    }

    /** Reads one object, keeping at most [MAX_NESTED_FIELDS] fields. */
    private fun readObject(reader: JsonReader, depth: Int): JSONObject {
        val output = JSONObject()
        var fieldCount = 0
        reader.beginObject()
        while (reader.hasNext()) {
            // Every field counts towards the limit, including ones whose value is later dropped.
            val name = reader.nextName()
            fieldCount += 1
            if (fieldCount > MAX_NESTED_FIELDS) {
                reader.skipValue()
                continue
            }
            // A null value, or one skipped for depth, is stored as JSONObject.NULL so that the key
            // still exists.
            output.put(name, readValue(reader, depth + 1) ?: JSONObject.NULL)
        }
        reader.endObject()
        return output
    }

    private fun readValue(reader: JsonReader, depth: Int): Any? {
        // An object's fields are read at one level deeper than the object itself, so values nested
        // beyond eight levels become null.
        if (depth > 8) {
            reader.skipValue()
            return null
        }
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> readObject(reader, depth)
            JsonToken.BEGIN_ARRAY -> {
                val output = JSONArray()
                var index = 0
                reader.beginArray()
                while (reader.hasNext()) {
                    if (index >= MAX_NESTED_ARRAY_ITEMS) {
                        reader.skipValue()
                        continue
                    }
                    output.put(readValue(reader, depth + 1) ?: JSONObject.NULL)
                    index += 1
                }
                reader.endArray()
                output
            }
            // Long strings are cut to MAX_PROVIDER_STRING_CHARS rather than rejected.
            JsonToken.STRING -> reader.nextString().take(MAX_PROVIDER_STRING_CHARS)
            JsonToken.BOOLEAN -> reader.nextBoolean()
            // Numbers are kept as strings of at most 128 characters, which avoids overflow and
            // keeps large IDs exact.
            JsonToken.NUMBER -> reader.nextString().take(128)
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            else -> {
                reader.skipValue()
                null
            }
        }
    }

    /**
     * Trims, cuts to maxLength, and treats blank text or the literal words null or false, in any
     * case, as absent.
     */
    private fun String?.cleanString(maxLength: Int): String? =
        this?.trim()?.take(maxLength)?.takeIf { it.isNotBlank() && !it.equals("null", true) && !it.equals("false", true) }

    private fun Int.isRetryableHttpStatus(attempt: Int): Boolean = when (this) {
        // 403 and 406 are retried only while another attempt remains.
        403 -> attempt < MAX_ATTEMPTS - 1
        406 -> attempt < MAX_ATTEMPTS - 1
        408, 425, 429, 500, 502, 503, 504 -> true
        else -> false
    }

    /**
     * Holds HTTP status, empty body and unexpected content failures; executeWithRetries retries it
     * until the last attempt.
     */
    private class ProviderResponseException : Exception {
        constructor(message: String) : super(message)
        constructor(message: String, cause: Throwable?) : super(message, cause)
    }
}
