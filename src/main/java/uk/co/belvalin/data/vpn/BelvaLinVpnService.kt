/*
 * Runs the OpenVPN 3 engine as a foreground VPN service, one session at a time. onStartCommand
 * enters the foreground and then dispatches: connect launches a coroutine that loads the profile
 * and blocks in Session.connect for the tunnel's life, while disconnect and onRevoke stop that
 * session so the blocked call returns and the job publishes the final state. During connect the
 * native engine calls the tun methods on its own thread, building a VpnService.Builder between
 * tunNew and tunEstablish. Shared fields are volatile because the main thread and the IO job both
 * read and write them.
 */
package uk.co.belvalin.data.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.util.Log
import java.net.InetAddress
import java.net.NetworkInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import uk.co.belvalin.BuildConfig
import uk.co.belvalin.R

/**
 * Runs one OpenVPN 3 session for the profile named in the CONNECT intent sent by
 * BelvaLinVpnController, and publishes its progress through BelvaLinVpnConnectionState. The
 * native engine calls back into this service to build the tunnel interface.
 */
class BelvaLinVpnService : VpnService(), BelvaLinOpenVpn3Engine.Callbacks {

    /**
     * SupervisorJob keeps one failed connect job from cancelling the scope; onDestroy cancels the
     * scope, ending any running job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var connectJob: Job? = null

    @Volatile
    private var session: BelvaLinOpenVpn3Engine.Session? = null

    /**
     * Set before any stop, so a connect return that follows is treated as a clean stop, not an
     * error.
     */
    @Volatile
    private var stopRequested = false

    // Built between tunNew and tunEstablish; only the native session thread touches it.
    private var tunBuilder: Builder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The controller starts this service with startForegroundService, so every start enters
        // the foreground at once, even one that only stops the tunnel.
        enterForeground()
        when (intent?.action) {
            ACTION_CONNECT -> connect(intent.getStringExtra(EXTRA_PROFILE_ID))
            ACTION_DISCONNECT -> disconnect()
            else -> if (session == null) finish()
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // Another VPN took over, or the user revoked the permission in system settings.
        disconnect()
        super.onRevoke()
    }

    override fun onDestroy() {
        // Cancelling the scope does not interrupt a blocking native connect, so the session is
        // closed directly first.
        session?.close()
        session = null
        scope.cancel()
        super.onDestroy()
    }

    private fun connect(profileId: String?) {
        // A new connect replaces a running session: the old one is stopped, and the new job waits
        // for its connect to return before starting.
        stopRequested = true
        session?.stop()
        // Captured before connectJob is replaced, so the new job can wait for the old one.
        val previous = connectJob
        connectJob = scope.launch {
            previous?.join()
            // Reset only after the old job has finished, so that job still saw the stop and
            // published a disconnect rather than an error.
            stopRequested = false
            val profile = profileId?.let { id ->
                BelvaLinVpnProfileStore(this@BelvaLinVpnService).loadState().profiles.firstOrNull { it.id == id }
            }
            if (profile == null) {
                BelvaLinVpnConnectionState.setError("The selected VPN profile could not be found.")
            } else {
                BelvaLinVpnConnectionState.setConnecting(profile.name)
                // use closes the session when the block ends, whether connect returned or threw.
                BelvaLinOpenVpn3Engine.Session(this@BelvaLinVpnService).use { newSession ->
                    session = newSession
                    // connect blocks for the life of the tunnel; it returns null after a clean
                    // stop and a message when the tunnel could not start or failed, including the
                    // engine's reason when the native library is missing.
                    val failure = if (stopRequested || !isActive) null else newSession.connect(
                        configText = profile.ovpnConfig,
                        username = profile.username,
                        password = profile.password,
                        allowLocalLan = profile.allowLocalLan,
                        guiVersion = "${BuildConfig.PRODUCT_NAME} ${BuildConfig.VERSION_NAME}",
                    )
                    // Cleared before the state is published, so a disconnect arriving now takes
                    // the no-session path.
                    session = null
                    // Example: a failure message returned after a user stop still ends as
                    // disconnected, since stopRequested is true.
                    if (failure != null && !stopRequested) {
                        BelvaLinVpnConnectionState.setError(failure, profile.name)
                    } else {
                        BelvaLinVpnConnectionState.setDisconnected()
                    }
                }
            }
            // A job replaced by a newer connect leaves the service running for that one.
            if (connectJob === coroutineContext.job) finish()
        }
    }

    private fun disconnect() {
        stopRequested = true
        val running = session
        if (running == null) {
            // With no session yet, the job may still be waiting on an older job or loading the
            // profile; cancelling it makes the isActive check skip connect.
            connectJob?.cancel()
            BelvaLinVpnConnectionState.setDisconnected()
            finish()
            return
        }
        BelvaLinVpnConnectionState.setDisconnecting()
        // The blocked connect returns after stop, and its job then publishes the final state.
        running.stop()
    }

    private fun enterForeground() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        // The text is the state label at this moment; this method does not update it later.
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle("BelvaLin VPN")
            .setContentText(BelvaLinVpnConnectionState.state.value.statusLabel)
            .setOngoing(true)
            .build()
        // From Android 14 a foreground service must name its type; VPN services use
        // systemExempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun protectSocket(fileDescriptor: Int): Boolean = protect(fileDescriptor)

    /**
     * A new builder replaces any earlier one, so settings from a previous tunnel are not carried
     * over.
     */
    override fun tunNew(): Boolean {
        tunBuilder = Builder()
        return true
    }

    // Android tunnels carry IP packets only, so layer 2 (tap) is refused.
    override fun tunSetLayer(layer: Int): Boolean = layer == 3

    override fun tunSetRemoteAddress(address: String, ipv6: Boolean): Boolean = true

    /**
     * Only the address and prefix length are used; the gateway and net30 flags are ignored.
     */
    override fun tunAddAddress(
        address: String,
        prefixLength: Int,
        gateway: String,
        ipv6: Boolean,
        net30: Boolean,
    ): Boolean = withBuilder { addAddress(address, prefixLength) }

    override fun tunSetRouteMetricDefault(metric: Int): Boolean = true

    override fun tunRerouteGateway(ipv4: Boolean, ipv6: Boolean, flags: Int): Boolean = withBuilder {
        if (ipv4) addRoute("0.0.0.0", 0)
        if (ipv6) addRoute("::", 0)
    }

    override fun tunAddRoute(address: String, prefixLength: Int, metric: Int, ipv6: Boolean): Boolean =
        withBuilder { addRoute(address, prefixLength) }

    // Excluded routes need Android 13; earlier versions refuse them.
    override fun tunExcludeRoute(address: String, prefixLength: Int, metric: Int, ipv6: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        // A bad address or prefix throws inside withBuilder and returns false.
        return withBuilder { excludeRoute(IpPrefix(InetAddress.getByName(address), prefixLength)) }
    }

    /**
     * A server the builder rejects stops the loop and returns false, but servers added before it
     * stay.
     */
    override fun tunSetDnsServers(servers: Array<String>): Boolean = withBuilder {
        servers.forEach { addDnsServer(it) }
    }

    override fun tunSetSessionName(name: String): Boolean = withBuilder { setSession(name) }

    override fun tunSetMtu(mtu: Int): Boolean = withBuilder { setMtu(mtu) }

    override fun tunSetAllowFamily(addressFamily: Int, allow: Boolean): Boolean = withBuilder {
        if (allow) allowFamily(addressFamily)
    }

    /** Networks of this device's own interfaces as "address/prefix", for local LAN access. */
    override fun tunGetLocalNetworks(ipv6: Boolean): Array<String> =
        runCatching {
            // Example: an IPv6 address fe80::1%wlan0 with prefix 64 becomes "fe80::1/64";
            // interfaces that are down or loopback are skipped, and any error gives an empty
            // array.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.interfaceAddresses }
                .filter { (it.address is java.net.Inet6Address) == ipv6 }
                .map { "${it.address.hostAddress?.substringBefore('%')}/${it.networkPrefixLength}" }
                .toTypedArray()
        }.getOrDefault(emptyArray())

    /**
     * The descriptor is detached and handed to the native core, which owns and closes it; -1
     * reports a failed establish.
     */
    override fun tunEstablish(): Int =
        runCatching { tunBuilder?.establish()?.detachFd() }.getOrNull() ?: -1

    override fun tunTeardown(disconnect: Boolean) {
        // Only the builder is dropped; the established descriptor belongs to the native core.
        tunBuilder = null
    }

    override fun onNativeEvent(name: String, info: String, error: Boolean, fatal: Boolean) {
        // Order matters: fatal wins over any name, then CONNECTED and RECONNECTING; other
        // non-fatal errors become diagnostics, and everything else is ignored.
        when {
            fatal -> BelvaLinVpnConnectionState.setError(info.ifBlank { name })
            name == "CONNECTED" -> BelvaLinVpnConnectionState.setConnected(null)
            name == "RECONNECTING" -> {
                BelvaLinVpnConnectionState.incrementRetry()
                BelvaLinVpnConnectionState.setConnecting(null, stage = "Reconnecting…")
            }
            error -> BelvaLinVpnConnectionState.setDiagnostic("$name: $info")
        }
    }

    override fun onNativeLog(line: String) {
        Log.d(TAG, line)
    }

    /**
     * Returns false when no builder exists (before tunNew or after teardown) or when the block
     * throws, so each tun call reports its own failure to the engine.
     */
    private inline fun withBuilder(block: Builder.() -> Unit): Boolean {
        val builder = tunBuilder ?: return false
        return runCatching { builder.block() }.isSuccess
    }

    private companion object {
        const val TAG = "BelvaLinVpnService"
        /**
         * The starting intent must carry one of these actions; any other action stops the service
         * when no session is running.
         */
        const val ACTION_CONNECT = "uk.co.belvalin.vpn.CONNECT"
        const val ACTION_DISCONNECT = "uk.co.belvalin.vpn.DISCONNECT"
        const val EXTRA_PROFILE_ID = "profile_id"
        const val CHANNEL_ID = "belvalin_vpn"
        const val NOTIFICATION_ID = 4_201
    }
}
