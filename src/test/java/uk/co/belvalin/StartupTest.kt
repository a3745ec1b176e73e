/*
 * Covers first-run sign-in end to end through AppDriver, against a local XtreamStandIn. signIn
 * walks from the Welcome screen to the IPTV account form and presses iptv-connect. One test checks
 * that a rejected password shows the startup-error tag. The other checks that a good sign-in
 * reaches home-section and saves the server URL, and that a restart goes straight to home.
 */
package uk.co.belvalin

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own server, which tearDown
     * closes.
     */
    private val server = XtreamStandIn().apply { start() }
    private val credentials = XtreamCredentialStore(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        AppDriver.closeAll()
        server.close()
        // The DataStore outlives the test's application, so saved accounts are removed here.
        runBlocking { credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) } }
    }

    /**
     * Relies on the form's field order: indexes 0, 1 and 2 must be the URL, the username and the
     * password, so reordering the form breaks this helper.
     */
    private fun signIn(app: AppDriver, password: String) {
        app.waitForText("Welcome")
        app.click("IPTV")
        app.waitForText("IPTV account")
        val fields = app.editableFields()
        app.typeInto(fields[0], server.url)
        app.typeInto(fields[1], server.username)
        app.typeInto(fields[2], password)
        app.clickTag("iptv-connect")
    }

    @Test
    fun wrongPasswordShowsTheErrorAndStaysOnTheStartupScreen() {
        val app = AppDriver.launch()
        signIn(app, "wrong")
        app.waitUntil("the sign-in error") { app.findTag("startup-error") != null }
        assertNotNull(app.findText("rejected the username or password"))
    }

    @Test
    fun signingInOpensHomeAndASecondStartRestoresTheSavedAccount() {
        val app = AppDriver.launch()
        signIn(app, server.password)
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        assertEquals(server.url, runBlocking { credentials.loadCredentials() }?.serverUrl)

        val restarted = app.restart()
        restarted.waitUntil("the restored home screen") { restarted.findTag("home-section") != null }
        // No startup tag after the restart shows that the saved account was used and the sign-in
        // screen was skipped.
        assertEquals(null, restarted.findTag("startup"))
    }
}
