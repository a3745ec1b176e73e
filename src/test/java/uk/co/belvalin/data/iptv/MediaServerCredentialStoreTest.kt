/*
 * Checks that MediaServerCredentialStore persists a whole Plex session, including the account
 * token and server name. A separate store instance must load an equal object, and after
 * clearSession nothing must load. Every step uses a new store, so the values come from storage
 * rather than from memory.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MediaServerCredentialStoreTest {

    @Test
    fun savedSessionIsLoadedByANewStoreUntilSignedOut() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val session = MediaServerSession(
            provider = MediaServerProviderType.PLEX,
            serverUrl = "http://127.0.0.1:32400",
            userId = "4101",
            userName = "viewer",
            accessToken = "server-token",
            deviceId = "tv-1",
            serverId = null,
            accountToken = "account-token",
            serverName = "Living Room",
        )
        MediaServerCredentialStore(context).saveSession(session)
        // MediaServerSession is a data class, so this equality covers every field.
        assertEquals(session, MediaServerCredentialStore(context).loadSession())

        MediaServerCredentialStore(context).clearSession()
        assertNull(MediaServerCredentialStore(context).loadSession())
    }
}
