/*
 * Xtream login state with connection counts and an optional server timezone.
 */
package uk.co.belvalin.data.iptv

data class XtreamAccount(
    val authenticated: Boolean,
    val username: String,
    val status: String,
    val expiryDate: String?,
    val activeConnections: Int,
    val maxConnections: Int,
    val serverUrl: String,
    val serverTimezone: String? = null,
)
