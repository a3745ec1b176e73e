/*
 * Checks that XtreamCredentialStore keeps several Xtream logins across new instances built on the
 * same context, keeps each account's id and tracks which account is primary. Saving with markUsed
 * makes an account primary. Saving a login the store already holds updates that account in place.
 * Removing the primary account leaves no active id, and loadCredentials then falls back to the
 * first account left.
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
class XtreamCredentialStoreTest {
    @Test
    fun savedAccountsKeepTheirIdsAndTheAccountLastUsedIsPrimary() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val store = XtreamCredentialStore(context)
        // ann is saved with a trailing slash and without markUsed. The later save passes the URL
        // without the slash and an upper-case username, and the test still expects the same id
        // back.
        val ann = store.saveCredentials("http://127.0.0.1:9001/", "ann", "first")
        val bob = store.saveCredentials(
            "http://127.0.0.1:9002", "bob", "second",
            displayName = "Living room", managedProviderId = "north", managedProviderName = "North TV", markUsed = true,
        )

        val reopened = XtreamCredentialStore(context)
        // A fresh instance reads from storage, so this shows both accounts were written and come
        // back in the order they were saved.
        assertEquals(listOf(ann, bob), reopened.loadAllCredentials())
        assertEquals(bob, reopened.loadCredentials())
        assertEquals("Living room", reopened.loadCredentials()?.displayName)

        // The same login saved again is the same account, updated in place and not made primary.
        val annAgain = reopened.saveCredentials("http://127.0.0.1:9001", "ANN", "changed")
        assertEquals(ann.id, annAgain.id)
        assertEquals(listOf("changed", "second"), reopened.loadAllCredentials().map { it.password })
        assertEquals(bob.id, reopened.loadActiveAccountId())

        // It is passing accountId together with markUsed = true that moves the primary to ann. The
        // new store on the next line shows that choice was saved.
        reopened.saveCredentials(ann.serverUrl, ann.username, "changed", accountId = ann.id, markUsed = true)
        assertEquals(ann.id, XtreamCredentialStore(context).loadCredentials()?.id)

        // Removing the primary account leaves none marked; the first one left stands in.
        reopened.removeCredentials(ann.id)
        assertNull(reopened.loadActiveAccountId())
        assertEquals(bob, reopened.loadCredentials())
        reopened.removeCredentials(bob.id)
        assertNull(reopened.loadCredentials())
    }
}
