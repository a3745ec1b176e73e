/*
 * Sends connect and disconnect requests to BelvaLinVpnService as intents with action strings, and
 * the connect intent carries the profile id. Both requests use the same start path for the running
 * Android version.
 */
package uk.co.belvalin.data.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build

object BelvaLinVpnController {

    /**
     * Returns null when VPN permission is already granted; otherwise the caller must launch the
     * returned intent before connecting.
     */
    fun preparePermission(context: Context): Intent? = VpnService.prepare(context)

    fun connect(context: Context, profileId: String) {
        val intent = Intent(context, BelvaLinVpnService::class.java)
            .setAction("uk.co.belvalin.vpn.CONNECT")
            .putExtra("profile_id", profileId)
        // From Android 8.0, services started this way must call startForeground soon after
        // starting, or the system stops them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun disconnect(context: Context) {
        val intent = Intent(context, BelvaLinVpnService::class.java)
            .setAction("uk.co.belvalin.vpn.DISCONNECT")
        // The disconnect request also uses a foreground start on Android 8.0 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
