/*
 * Keeps a single process-wide tunnel snapshot. Each setter replaces it with a modified copy, and
 * observers collect the read-only StateFlow. Fields a setter does not name, such as diagnostic and
 * retryCount, carry over between states. Only setDisconnected resets everything.
 */
package uk.co.belvalin.data.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BelvaLinVpnConnectionState {

    private val mutableState = MutableStateFlow(BelvaLinVpnConnectionSnapshot())

    val state: StateFlow<BelvaLinVpnConnectionSnapshot> = mutableState.asStateFlow()

    /**
     * A null profileName keeps the name already shown rather than clearing it.
     */
    fun setConnecting(profileName: String?, stage: String = "Starting OpenVPN…") {
        val current = mutableState.value
        mutableState.value = current.copy(
            state = BelvaLinVpnTunnelState.CONNECTING,
            profileName = profileName ?: current.profileName,
            message = null,
            stage = stage
        )
    }

    fun setConnected(profileName: String?) {
        val current = mutableState.value
        mutableState.value = current.copy(
            state = BelvaLinVpnTunnelState.CONNECTED,
            profileName = profileName ?: current.profileName,
            message = null,
            stage = "Tunnel established"
        )
    }

    /**
     * The default is read at call time, so omitting the argument keeps the current profile name.
     */
    fun setDisconnecting(profileName: String? = mutableState.value.profileName) {
        mutableState.value = mutableState.value.copy(
            state = BelvaLinVpnTunnelState.DISCONNECTING,
            profileName = profileName,
            message = null,
            stage = "Stopping OpenVPN…"
        )
    }

    /**
     * Replacing the snapshot with defaults also clears the diagnostic and resets retryCount to 0.
     */
    fun setDisconnected() {
        mutableState.value = BelvaLinVpnConnectionSnapshot()
    }

    /**
     * Only state, profile, message and stage change; the retry count and diagnostic stay for
     * display.
     */
    fun setError(message: String, profileName: String? = mutableState.value.profileName) {
        mutableState.value = mutableState.value.copy(
            state = BelvaLinVpnTunnelState.ERROR,
            profileName = profileName,
            message = message,
            stage = "Connection failed"
        )
    }

    fun setDiagnostic(diagnostic: String?) {
        // For example, 300 characters of text keep their first 240 characters after trimming,
        // while whitespace-only or null input stores null.
        val safeDiagnostic = diagnostic
            ?.trim()
            ?.take(240)
            ?.takeIf { it.isNotBlank() }
        mutableState.value = mutableState.value.copy(diagnostic = safeDiagnostic)
    }

    fun incrementRetry() {
        val current = mutableState.value
        mutableState.value = current.copy(retryCount = current.retryCount + 1)
    }
}
