/*
 * Checks the home scene's spotlight as cards take focus: a Movies card shows a movie and no live
 * preview, and the Live TV card shows the last channel watched, plays it muted behind the cards,
 * and its Watch live action opens Live TV on that channel. Before launch the test saves the
 * account, records channel "201" as watched, marks the release notice seen and picks HLS.
 * focusCard moves focus the way the D-pad would, and playingUri reads the address a PlayerView was
 * given.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.BuildConfig
import uk.co.belvalin.data.iptv.BelvaLinRecentChannelStore
import uk.co.belvalin.data.iptv.BelvaLinSettingsStore
import uk.co.belvalin.data.iptv.LiveStreamFormat
import uk.co.belvalin.data.iptv.LiveStreamPreferenceStore
import uk.co.belvalin.data.iptv.XtreamAccount
import uk.co.belvalin.data.iptv.XtreamContentRepository
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class HomeSceneTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = XtreamStandIn().apply { start() }
    private val credentials = XtreamCredentialStore(context)

    @After
    fun tearDown() {
        AppDriver.closeAll()
        server.close()
        runBlocking { credentials.loadAllCredentials().forEach { credentials.removeCredentials(it.id) } }
    }

    /** Gives focus to the overview's card for [destination], as the remote's D-pad would. */
    private fun AppDriver.focusCard(destination: String) {
        // The first node tagged home-card that has a child labelled destination; first throws if
        // there is no such card.
        val card = nodes().first { node ->
            node.config.getOrNull(SemanticsProperties.TestTag) == "home-card" &&
                node.children.any { child -> child.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == destination } }
        }
        // Invokes the node's RequestFocus action directly; !! fails the test if the card has no
        // such action.
        card.config[SemanticsActions.RequestFocus].action!!.invoke()
        // Lets the app act on the new focus before the test checks the screen.
        idle()
    }

    private fun AppDriver.playingUri(): String? =
        findViews<PlayerView>().firstNotNullOfOrNull { it.player?.currentMediaItem?.localConfiguration?.uri?.toString() }

    @Test
    fun theLiveTvCardPreviewsTheLastWatchedChannelAndItsSpotlightPlaysIt() {
        val session = XtreamSession(server.url, server.username, server.password, XtreamAccount(true, server.username, "Active", null, 0, 1, server.url))
        runBlocking {
            credentials.saveCredentials(server.url, server.username, server.password, markUsed = true)
            // getOrThrow fails the test if the channel list does not load; id "201" is the channel
            // the screen shows as Pitch One.
            val pitchOne = XtreamContentRepository.getAllLiveStreams(context, session).getOrThrow().first { it.id == "201" }
            BelvaLinRecentChannelStore(context).record(session, pitchOne)
        }
        // Marks this build's release notice as seen, so launch is not met by it.
        BelvaLinSettingsStore(context).saveLastSeenReleaseNotice(BuildConfig.VERSION_NAME)
        // HLS plays the stream's own address (MPEG-TS would go through the timeshift buffer).
        LiveStreamPreferenceStore(context).saveFormat(LiveStreamFormat.HLS)
        val app = AppDriver.launch()
        app.waitUntil("the home scene") { app.findTag("home-spotlight") != null }

        // A movie's card puts a featured movie in the spotlight and no live preview behind it.
        app.focusCard("Movies")
        // Open shows the movie spotlight's action, and a missing preview tag shows that nothing
        // plays behind it.
        app.waitUntil("the movie spotlight") { app.findText("Open", exact = true) != null && app.findTag("home-live-preview") == null }

        // The Live TV card spotlights the last channel watched and previews it, muted, behind the cards.
        app.focusCard("Live TV")
        app.waitUntil("the live spotlight") { app.findText("Last watched") != null && app.findText("Pitch One") != null }
        // The HLS address of channel 201, built from the server address, username, password and id
        // plus .m3u8.
        val live = "${server.url}/live/${server.username}/${server.password}/201.m3u8"
        app.waitUntil("the preview of Pitch One") { app.findTag("home-live-preview") != null && app.playingUri() == live }
        // A volume of 0 shows the preview is muted; single() also asserts that only one PlayerView
        // exists.
        assertEquals(0f, app.findViews<PlayerView>().single().player!!.volume)

        // Its action opens Live TV playing that channel.
        app.click("Watch live")
        // The full player is given the same address the preview played.
        app.waitUntil("Live TV playing Pitch One") { app.findTag("live-player") != null && app.playingUri() == live }
    }
}
