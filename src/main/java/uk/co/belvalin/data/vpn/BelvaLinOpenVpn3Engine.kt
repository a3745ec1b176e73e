/*
 * Loads the OpenVPN 3 native library once, on first use of the object, and keeps the load result
 * to decide whether sessions get a real native handle or 0. A Session owns that handle. Its
 * constructor creates the handle from the callbacks, connect passes the config and credentials to
 * the native core, and close stops the core and then destroys the handle. The Callbacks object is
 * handed to nativeCreate, so the native side holds the methods it uses for socket protection, tun
 * device setup, events and log lines.
 */
package uk.co.belvalin.data.vpn

/**
 * Thin Kotlin/JNI facade around the OpenVPN 3 Core native library.
 * A missing native library is non-fatal; the engine then reports itself
 * as unavailable.
 */
object BelvaLinOpenVpn3Engine {
    /**
     * runCatching also catches Errors such as a failed library link, so a failed load is stored
     * here instead of crashing. The value is null only when loading succeeded.
     */
    private val loadFailure: Throwable? = runCatching {
        System.loadLibrary("belvalin_openvpn3")
    }.exceptionOrNull()

    private val isAvailable: Boolean = loadFailure == null

    fun isAvailable(): Boolean = isAvailable

    /**
     * Null when the library loaded or the failure had no message; otherwise the message is cut to
     * its first 220 characters.
     */
    fun getUnavailableReason(): String? = loadFailure?.message?.take(220)

    /**
     * Even with the library loaded, an exception from the native version call falls back to a
     * fixed label.
     */
    fun versionText(): String =
        if (isAvailable) runCatching { nativeVersion() }.getOrElse { "OpenVPN 3 Core" }
        else "OpenVPN 3 Core not built"

    interface Callbacks {
        fun protectSocket(fileDescriptor: Int): Boolean
        fun tunNew(): Boolean
        fun tunSetLayer(layer: Int): Boolean
        fun tunSetRemoteAddress(address: String, ipv6: Boolean): Boolean
        fun tunAddAddress(
            address: String,
            prefixLength: Int,
            gateway: String,
            ipv6: Boolean,
            net30: Boolean,
        ): Boolean
        fun tunSetRouteMetricDefault(metric: Int): Boolean
        fun tunRerouteGateway(ipv4: Boolean, ipv6: Boolean, flags: Int): Boolean
        fun tunAddRoute(
            address: String,
            prefixLength: Int,
            metric: Int,
            ipv6: Boolean,
        ): Boolean
        fun tunExcludeRoute(
            address: String,
            prefixLength: Int,
            metric: Int,
            ipv6: Boolean,
        ): Boolean
        fun tunSetDnsServers(servers: Array<String>): Boolean
        fun tunSetSessionName(name: String): Boolean
        fun tunSetMtu(mtu: Int): Boolean
        fun tunSetAllowFamily(addressFamily: Int, allow: Boolean): Boolean
        fun tunGetLocalNetworks(ipv6: Boolean): Array<String>
        fun tunEstablish(): Int
        fun tunTeardown(disconnect: Boolean)
        fun onNativeEvent(
            name: String,
            info: String,
            error: Boolean,
            fatal: Boolean,
        )
        fun onNativeLog(line: String)
    }

    class Session(callbacks: Callbacks) : AutoCloseable {
        /**
         * 0L marks "no native object"; every method below checks for it before calling native
         * code.
         */
        private var nativeHandle: Long =
            if (isAvailable) nativeCreate(callbacks) else 0L

        fun connect(
            configText: String,
            username: String,
            password: String,
            allowLocalLan: Boolean,
            guiVersion: String,
        ): String? {
            val handle = nativeHandle
            // Without a native core, connect returns the load failure text, or a fixed message
            // when that is null, rather than attempting a connection.
            if (handle == 0L) {
                return getUnavailableReason()
                    ?: "The BelvaLin OpenVPN 3 native core is not installed in this build."
            }
            // A blank native result becomes null; any other text is returned as is, in the same
            // way as the unavailable reason above.
            return nativeConnect(
                nativeHandle = handle,
                configText = configText,
                username = username,
                password = password,
                allowLocalLan = allowLocalLan,
                guiVersion = guiVersion,
            ).ifBlank { null }
        }

        /**
         * Stop leaves the handle alive, so close must still be called to free it.
         */
        fun stop() {
            if (nativeHandle != 0L) nativeStop(nativeHandle)
        }

        override fun close() {
            val handle = nativeHandle
            if (handle == 0L) return
            // The core is stopped before its handle is destroyed, so a connection still running is
            // not left on a freed object.
            nativeStop(handle)
            nativeDestroy(handle)
            // Resetting to 0 makes a second close, or a later stop or connect, a no-op or an
            // "unavailable" result instead of reusing a destroyed handle.
            nativeHandle = 0L
        }
    }

    @JvmStatic
    private external fun nativeCreate(callbacks: Callbacks?): Long
    @JvmStatic
    private external fun nativeDestroy(nativeHandle: Long)
    @JvmStatic
    private external fun nativeConnect(
        nativeHandle: Long,
        configText: String,
        username: String,
        password: String,
        allowLocalLan: Boolean,
        guiVersion: String,
    ): String
    @JvmStatic
    private external fun nativeStop(nativeHandle: Long)
    @JvmStatic
    private external fun nativeVersion(): String
}
