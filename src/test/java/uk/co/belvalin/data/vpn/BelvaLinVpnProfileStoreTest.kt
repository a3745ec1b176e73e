/*
 * Checks BelvaLinVpnProfileStore's save, replace, activate and delete rules through a fresh store
 * for each step, so every result is read back from storage. It also checks that a connect request
 * run through BelvaLinVpnService, without the native engine, ends in the ERROR state. That state
 * must carry the engine's unavailable reason and the profile's name.
 */
package uk.co.belvalin.data.vpn

import android.content.Intent
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BelvaLinVpnProfileStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Has a remote with host and port plus an auth-user-pass line. The test expects these to make
     * requiresCredentials true and remoteSummary "vpn.test.invalid:1194".
     */
    private val ovpn = "client\ndev tun\nremote vpn.test.invalid 1194 udp\nauth-user-pass\n"

    private fun imported(name: String) = BelvaLinVpnProfile(
        name = name,
        ovpnConfig = ovpn,
        sourceLabel = "$name.ovpn",
        username = "viewer",
        password = " secret ",
    )

    @Test
    fun profileIsSavedMadeActiveAndDeleted() = runBlocking {
        val home = imported("Home")
        // makeActive = true puts this profile's id in activeProfileId of the state returned.
        val saved = BelvaLinVpnProfileStore(context).saveProfile(home, makeActive = true)
        assertEquals(home.id, saved.activeProfileId)

        val work = imported("Work")
        BelvaLinVpnProfileStore(context).saveProfile(work)
        // A copy with the same id replaces the stored profile in place instead of being added as a
        // third. The active id is left as it was.
        BelvaLinVpnProfileStore(context).saveProfile(home.copy(name = "Home 2"))

        val reopened = BelvaLinVpnProfileStore(context).loadState()
        assertEquals(listOf(home.copy(name = "Home 2"), work), reopened.profiles)
        assertEquals(home.id, reopened.activeProfileId)
        assertTrue(reopened.activeProfile!!.requiresCredentials)
        assertEquals("vpn.test.invalid:1194", reopened.activeProfile!!.remoteSummary)

        assertEquals(work.id, BelvaLinVpnProfileStore(context).setActiveProfile(work.id).activeProfileId)
        // An unknown id leaves the active profile unchanged rather than clearing it.
        assertEquals(work.id, BelvaLinVpnProfileStore(context).setActiveProfile("missing").activeProfileId)

        // Deleting the active profile keeps the remaining profile but leaves no profile active.
        val afterDelete = BelvaLinVpnProfileStore(context).deleteProfile(work.id)
        assertEquals(listOf(home.id), afterDelete.profiles.map { it.id })
        assertNull(BelvaLinVpnProfileStore(context).loadState().activeProfile)
    }

    @Test
    fun connectingWithoutTheNativeEngineEndsUnavailableWithItsReason() = runBlocking {
        val profile = imported("Home")
        BelvaLinVpnProfileStore(context).saveProfile(profile, makeActive = true)
        // The connection state is shared across tests. Reset it first, because an ERROR left
        // behind by an earlier test would satisfy the wait below straight away.
        BelvaLinVpnConnectionState.setDisconnected()

        BelvaLinVpnController.connect(context, profile.id)
        // connect only asks for the service to start. Robolectric records that intent, and the
        // test builds and runs the service from it by hand.
        val intent: Intent = shadowOf(context).nextStartedService
        Robolectric.buildService(BelvaLinVpnService::class.java, intent).create().startCommand(0, 1)

        // The service works off the main thread, so the test waits on the state flow and fails
        // after 10 seconds.
        val ended = withTimeout(10_000) {
            BelvaLinVpnConnectionState.state.first { it.state == BelvaLinVpnTunnelState.ERROR }
        }
        val reason = BelvaLinOpenVpn3Engine.getUnavailableReason()
        assertNotNull(reason)
        assertEquals(reason, ended.message)
        assertEquals("Home", ended.profileName)
    }
}
