package uk.co.belvalin.data.iptv

/**
 * Interns strings so equal values share one instance; once capacity distinct values are
 * stored, new strings pass through uncached.
 */
internal class XtreamStringPool(
    private val capacity: Int = 24_000
) {
    private val values = HashMap<String, String>()

    fun value(raw: String?): String? {
        if (raw == null) {
            return null
        }
        // A hit returns the pooled instance rather than the argument.
        values[raw]?.let { return it }
        if (values.size >= capacity) {
            return raw
        }
        values[raw] = raw
        return raw
    }
}
