/*
 * Checks XtreamClient.authenticate against a local Xtream panel. A correct login returns the
 * account fields as the panel sent them, and a wrong password gives a failed Result with a
 * user-facing message. The panel starts when the test object is built and is closed after each
 * test.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class XtreamClientTest {
    private val panel = XtreamStandIn().apply { start() }

    @After
    fun stop() = panel.close()

    @Test
    fun signInReturnsTheAccountAndAWrongPasswordIsRefused() = runBlocking {
        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        assertTrue(account.authenticated)
        assertEquals(panel.username, account.username)
        assertEquals("Active", account.status)
        // Two is the connection limit the panel reports for this account.
        assertEquals(2, account.maxConnections)
        // The address the panel advertises in server_info, and its zone for catch-up times.
        assertEquals(panel.url, account.serverUrl)
        assertEquals("Europe/London", account.serverTimezone)

        val refused = XtreamClient.authenticate(panel.url, panel.username, "not-the-password")
        assertEquals("The IPTV server rejected the username or password.", refused.exceptionOrNull()?.message)
    }
}
