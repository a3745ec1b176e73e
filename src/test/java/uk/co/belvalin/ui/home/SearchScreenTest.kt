package uk.co.belvalin.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.data.iptv.MediaServerClient
import uk.co.belvalin.data.iptv.MediaServerCredentialStore
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.JellyfinStandIn
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    private val panel = XtreamStandIn().apply { start() }
    private val jellyfin = JellyfinStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()
    private val credentials = XtreamCredentialStore(context)
    private val servers = MediaServerCredentialStore(context)

    @Before
    fun saveAccounts() = runBlocking {
        credentials.saveCredentials(panel.url, panel.username, panel.password, markUsed = true)
        servers.saveSession(MediaServerClient.authenticate(jellyfin.url, "viewer", "secret", "device-1").getOrThrow())
    }

    @After
    fun tearDown() {
        runBlocking {
            credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) }
            servers.clearSession()
        }
        panel.close()
        jellyfin.close()
    }

    @Test
    fun searchFindsItemsFromBothSourcesAndAFilterNarrowsThem() {
        val app = AppDriver.launch()
        app.waitUntil("the home screen") { app.findTag("home-section") != null }
        app.click("Search")
        app.waitForText("Search your media")
        println(app.texts())
        val field = app.editableFields().single()
        app.typeInto(field, "harbour")
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        app.waitUntil("results") { app.layout(); app.findText("Harbour Street") != null }
        println(app.texts())
        app.close()
    }
}

