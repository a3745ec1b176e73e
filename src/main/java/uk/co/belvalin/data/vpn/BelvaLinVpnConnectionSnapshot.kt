/*
 * Holds an immutable picture of the tunnel for display. It derives a connected flag and a
 * user-facing label from the state, and its defaults describe a disconnected tunnel with no
 * retries.
 */
package uk.co.belvalin.data.vpn

data class BelvaLinVpnConnectionSnapshot(
    val state: BelvaLinVpnTunnelState = BelvaLinVpnTunnelState.DISCONNECTED,
    val profileName: String? = null,
    val message: String? = null,
    val stage: String? = null,
    val diagnostic: String? = null,
    val retryCount: Int = 0
) {
    val connected: Boolean
        get() = state == BelvaLinVpnTunnelState.CONNECTED

    val statusLabel: String
        get() = when (state) {
            BelvaLinVpnTunnelState.DISCONNECTED -> "Disconnected"
            BelvaLinVpnTunnelState.CONNECTING -> "Connecting…"
            BelvaLinVpnTunnelState.CONNECTED -> "Connected"
            BelvaLinVpnTunnelState.DISCONNECTING -> "Disconnecting…"
            BelvaLinVpnTunnelState.ERROR -> "Connection error"
        }
}
