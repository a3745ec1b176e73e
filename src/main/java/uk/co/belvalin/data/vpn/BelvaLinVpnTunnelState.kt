/*
 * Lifecycle phases of a VPN tunnel, with a separate error state.
 */
package uk.co.belvalin.data.vpn

enum class BelvaLinVpnTunnelState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    ERROR,
}
