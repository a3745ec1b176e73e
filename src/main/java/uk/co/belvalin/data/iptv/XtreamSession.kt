/*
 * Holds the server URL, username and password that episode stream URLs are built from, plus the
 * account.
 */
package uk.co.belvalin.data.iptv

data class XtreamSession(
    val serverUrl: String,
    val username: String,
    val password: String,
    val account: XtreamAccount,
    val managedProviderId: String? = null,
    val managedProviderName: String? = null,
)
