package uk.co.belvalin.ui.home

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.MediaServerProviderType
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.JellyfinStandIn
import uk.co.belvalin.stubs.PairingStandIn
import uk.co.belvalin.stubs.PlexStandIn
import uk.co.belvalin.stubs.PlexTvStandIn
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class AccountsScreenTest {
    private val context = RuntimeEnvironment.getApplication()
    private val credentials = XtreamCredentialStore(context)
    private val mediaServerStore = MediaServerCredentialStore(context)
    private val first = XtreamStandIn().apply { start() }
    // The account editors show the phone pairing panel, which talks to this stand-in.
    private val pairing = PairingStandIn().apply { start() }
    private val servers = mutableListOf<AutoCloseable>(first, pairing)

    init {
        System.setProperty("belvalin.pairing.url", pairing.url)
    }

    @After
    fun tearDown() {
        System.clearProperty("belvalin.pairing.url")
        System.clearProperty("belvalin.plextv.url")
        servers.forEach { it.close() }
        // The DataStores outlive the test's application, so what was saved is removed here.
        runBlocking {
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
            mediaServerStore.clearSession()
        }
    }

    private fun openAccounts(): AppDriver {
        runBlocking { credentials.saveCredentials(first.url, first.username, first.password, markUsed = true) }
        return AppDriver.launch().apply {
            waitUntil("the home screen") { findTag("home-section") != null }
            click("Accounts")
            waitForText("IPTV Accounts")
        }
    }

    private fun AppDriver.clickExact(text: String) = click(requireNotNull(findText(text, exact = true)) { "No \"$text\": ${texts()}" })

    private fun AppDriver.isDisabled(text: String) =
        findText(text, exact = true)?.let { node ->
            generateSequence(node) { it.parent }.any { it.config.getOrNull(SemanticsProperties.Disabled) != null }
        } == true

    @Test
    fun addASecondIptvAccountSwitchBackRemoveItThenRemovingTheLastReturnsToStartup() {
        val second = XtreamStandIn().apply { start() }.also(servers::add)
        val app = openAccounts()
        val firstId = runBlocking { credentials.loadActiveAccountId() }

        app.click("+ Add account")
        app.waitForText("Add IPTV account")
        // Name, server, username, password; without a server the form will not add the account.
        val fields = app.editableFields()
        app.typeInto(fields[0], "Second")
        app.typeInto(fields[2], second.username)
        app.typeInto(fields[3], second.password)
        assertTrue(app.isDisabled("Add & use"))
        app.typeInto(fields[1], second.url)
        assertTrue(!app.isDisabled("Add & use"))
        app.click("Add & use")
        app.waitForText("IPTV account added")
        val saved = runBlocking { credentials.loadAllCredentials() }
        assertEquals(listOf(first.url, second.url), saved.map { it.serverUrl })
        assertEquals(saved[1].id, runBlocking { credentials.loadActiveAccountId() })

        // Only the account not in use offers "Use account".
        app.clickTag("use-account")
        app.waitUntil("the switch") { app.findText("Switched to ${first.url.substringAfter("://")}") != null }
        assertEquals(firstId, runBlocking { credentials.loadActiveAccountId() })

        // The second row's Remove removes the account not in use.
        app.click(app.nodes().filter { it.config.getOrNull(SemanticsProperties.Text)?.any { t -> t.text == "Remove" } == true }[1])
        app.waitForText("IPTV account removed")
        assertEquals(listOf(firstId), runBlocking { credentials.loadAllCredentials() }.map { it.id })

        // With no media server either, removing the last account leaves the home screen.
        app.clickExact("Remove")
        app.waitUntil("the startup screen") { app.findTag("startup") != null }
        assertTrue(runBlocking { credentials.loadAllCredentials() }.isEmpty())
    }

    @Test
    fun signInToJellyfinRefusesAWrongPasswordThenSignsInAndOut() {
        val jellyfin = JellyfinStandIn().apply { start() }.also(servers::add)
        val app = openAccounts()
        app.clickExact("Connect")
        app.waitForText("Jellyfin")
        val fields = app.editableFields()
        app.typeInto(fields[0], jellyfin.url)
        app.typeInto(fields[1], "viewer")
        app.typeInto(fields[2], "wrong")
        app.clickExact("Connect")
        app.waitForText("username or password was not accepted")
        assertNull(runBlocking { mediaServerStore.loadSession() })

        app.typeInto(app.editableFields()[2], "secret")
        app.clickExact("Connect")
        app.waitForText("Jellyfin connected")
        assertNotNull(app.findText("Change server"))
        assertEquals(MediaServerProviderType.JELLYFIN, runBlocking { mediaServerStore.loadSession() }?.provider)

        app.click("Sign out")
        app.waitForText("Media Server signed out")
        assertNull(runBlocking { mediaServerStore.loadSession() })
        assertNotNull(app.findText("Not connected"))
    }

    @Test
    fun startupLinksPlexByPinAndOpensHome() {
        val plex = PlexStandIn().apply { start() }.also(servers::add)
        val plexTv = PlexTvStandIn { plex.url }.apply { start() }.also(servers::add)
        System.setProperty("belvalin.plextv.url", plexTv.url)
        val app = AppDriver.launch()
        app.waitForText("Welcome")
        app.click("Media Server")
        app.waitForText("Jellyfin")
        app.clickExact("Plex")
        val codePattern = Regex("[A-Z0-9](  [A-Z0-9]){3}")
        app.waitUntil("the Plex link code") { app.texts().any(codePattern::matches) }
        val code = app.texts().first(codePattern::matches).replace(" ", "")

        // The account holder enters the code on the link page.
        val linked = OkHttpClient().newCall(
            Request.Builder().url("${plexTv.url}/link")
                .post(FormBody.Builder().add("code", code).add("login", "viewer").add("password", "secret").build())
                .build(),
        ).execute().use { it.code }
        assertEquals(200, linked)
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        assertEquals(MediaServerProviderType.PLEX, runBlocking { mediaServerStore.loadSession() }?.provider)
    }

    @Test
    fun startupPairsAnIptvAccountFromAPhone() {
        val app = AppDriver.launch()
        app.waitForText("Welcome")
        app.click("IPTV")
        // The panel names the pairing address the QR code opens.
        app.waitForText("${pairing.url.substringAfter("://")}/connect")
        app.waitForText("Waiting for your phone")

        // Plays the phone: the open session is the one the TV's QR code names.
        @Suppress("UNCHECKED_CAST")
        val sessions = PairingStandIn::class.java.getDeclaredField("sessions").apply { isAccessible = true }.get(pairing) as Map<String, Any>
        val account = JSONObject().put("type", "iptv").put("serverUrl", first.url)
            .put("username", first.username).put("password", first.password)
        assertTrue(pairing.submitAccount(sessions.keys.single(), account))
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        assertEquals(first.url, runBlocking { credentials.loadCredentials() }?.serverUrl)
    }
}
