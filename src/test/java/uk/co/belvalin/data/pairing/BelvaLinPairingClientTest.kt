/*
 * Walks one pairing session through BelvaLinPairingClient against PairingStandIn. It creates the
 * session, polls while waiting, receives the account given to the server, acknowledges, and then
 * polls again to see Connected. The belvalin.pairing.url property points the client at the server
 * started before each test, and it is cleared afterwards so it does not carry into other tests. A
 * second test shows that a session opened for media servers refuses an IPTV account.
 */
package uk.co.belvalin.data.pairing

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvalin.stubs.PairingStandIn

@RunWith(RobolectricTestRunner::class)
class BelvaLinPairingClientTest {
    private lateinit var server: PairingStandIn

    @Before
    fun start() {
        server = PairingStandIn().also { it.start() }
        // Set before any client call, so the client's requests go to this server's URL.
        System.setProperty("belvalin.pairing.url", server.url)
    }

    @After
    fun stop() {
        System.clearProperty("belvalin.pairing.url")
        server.close()
    }

    /**
     * The password has spaces at both ends, and the test expects them kept in the payload rather
     * than trimmed.
     */
    private val account = JSONObject()
        .put("type", "iptv")
        .put("displayName", "Living room")
        .put("serverUrl", "http://iptv.test.invalid:8080")
        .put("username", "viewer")
        .put("password", " secret ")

    @Test
    fun pairingSessionReturnsThePostedIptvAccount() = runBlocking {
        val session = BelvaLinPairingClient.createSession(BelvaLinPairingTarget.IPTV).getOrThrow()
        // The link carries the session id as a query parameter and a key after the #. Only this
        // prefix is checked, since the key differs for each session.
        assertTrue(session.qrUrl.startsWith("${server.url}/connect/?session=${session.id}#key="))
        assertEquals(BelvaLinPairingPollResult.Waiting, BelvaLinPairingClient.poll(session, BelvaLinPairingTarget.IPTV).getOrThrow())

        // true means the server accepted the account for this session id.
        assertTrue(server.submitAccount(session.id, account))
        val polled = BelvaLinPairingClient.poll(session, BelvaLinPairingTarget.IPTV).getOrThrow()
        assertEquals(
            BelvaLinPairingPayload(
                type = BelvaLinPairingTarget.IPTV,
                displayName = "Living room",
                serverUrl = "http://iptv.test.invalid:8080",
                username = "viewer",
                password = " secret ",
                mediaServerProvider = null,
            ),
            (polled as BelvaLinPairingPollResult.Payload).payload,
        )

        // After a successful acknowledge, the next poll reports Connected instead of returning the
        // payload again.
        BelvaLinPairingClient.acknowledge(session, success = true, message = "Connected").getOrThrow()
        assertEquals(BelvaLinPairingPollResult.Connected, BelvaLinPairingClient.poll(session, BelvaLinPairingTarget.IPTV).getOrThrow())
    }

    @Test
    fun anAccountOfTheOtherTypeIsRefused() = runBlocking {
        val session = BelvaLinPairingClient.createSession(BelvaLinPairingTarget.MEDIA_SERVER).getOrThrow()
        server.submitAccount(session.id, account)
        // poll returns a failed Result rather than a Payload when the submitted type differs from
        // the session's target.
        val wrongType = BelvaLinPairingClient.poll(session, BelvaLinPairingTarget.MEDIA_SERVER)
        assertEquals("The phone submitted details for the wrong account type.", wrongType.exceptionOrNull()?.message)
    }
}
