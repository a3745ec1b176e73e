/*
 * Gives the recording and VPN services, notification setup, routing prefixes and a priority queue
 * one place to construct or call these platform APIs.
 */
package uk.co.belvalin.data.iptv

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.net.IpPrefix
import uk.co.belvalin.data.vpn.BelvaLinVpnService
import uk.co.belvalin.recordings.BelvaLinRecordingService
import java.net.InetAddress
import java.util.Comparator
import java.util.PriorityQueue

/**
 * Thin wrappers that let callers reach these platform constructors and service calls through one
 * object; each passes its arguments through unchanged.
 */
object PlatformApiCalls {

    /**
     * Elements come out in the comparator's order, least first; with mixed element types the
     * comparator must handle every pair it receives.
     */
    fun createPriorityQueue(comparator: Comparator<Any?>): PriorityQueue<Any?> {
        return PriorityQueue(comparator)
    }

    fun noOp() {}

    /**
     * The type argument is a foreground service type bitmask, so this overload needs API 29 or
     * later.
     */
    fun startRecordingForeground(service: BelvaLinRecordingService, id: Int, notification: Notification, type: Int) {
        service.startForeground(id, notification, type)
    }

    /**
     * Flags select whether the notification is removed when the service leaves the foreground.
     */
    fun stopRecordingForeground(service: BelvaLinRecordingService, flags: Int) {
        // This int-flag form of stopForeground exists from API 24.
        service.stopForeground(flags)
    }

    fun startVpnForeground(service: BelvaLinVpnService, id: Int, notification: Notification, type: Int) {
        // Same as the recording overload: the type-mask form needs API 29.
        service.startForeground(id, notification, type)
    }

    fun stopVpnForeground(service: BelvaLinVpnService, flags: Int) {
        service.stopForeground(flags)
    }

    fun createNotificationBuilder(context: Context, channelId: String): Notification.Builder {
        // The channel id form of this builder needs API 26, and the channel should be registered
        // before a notification is posted to it.
        return Notification.Builder(context, channelId)
    }

    fun noOp2() {}

    fun createNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        // A channel takes effect only once it is passed to
        // NotificationManager.createNotificationChannel.
        return NotificationChannel(id, name, importance)
    }

    /**
     * The prefix length must fit the address family, at most 32 for IPv4 or 128 for IPv6, or the
     * constructor throws.
     */
    fun createIpPrefix(address: InetAddress, prefixLength: Int): IpPrefix {
        return IpPrefix(address, prefixLength)
    }

    fun noOp3() {}

    fun noOp4() {}
}
