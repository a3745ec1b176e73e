/*
 * Holds one OpenVPN profile: the raw config text, optional credentials and connection flags. It
 * derives two values from the config: whether it needs credentials, and a short host:port summary.
 */
package uk.co.belvalin.data.vpn

import java.util.UUID

data class BelvaLinVpnProfile(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val ovpnConfig: String,
    val sourceLabel: String,
    val username: String = "",
    val password: String = "",
    val autoConnect: Boolean = false,
    val connectBeforeIptv: Boolean = true,
    val allowLocalLan: Boolean = true,
) {
    val requiresCredentials: Boolean
        get() = ovpnConfig.lineSequence().any { it.trim().startsWith("auth-user-pass", ignoreCase = true) }

    val remoteSummary: String
        get() {
            val remoteLine = ovpnConfig.lineSequence()
                .map { it.trim() }
                .firstOrNull { it.startsWith("remote ", ignoreCase = true) }
                ?: return "OpenVPN profile"

            // "remote <host> <port> ..." -> "<host>:<port>"
            return remoteLine.split(Regex("\\s+"))
                .drop(1)
                .take(2)
                .joinToString(":")
                .ifBlank { "OpenVPN profile" }
        }
}
