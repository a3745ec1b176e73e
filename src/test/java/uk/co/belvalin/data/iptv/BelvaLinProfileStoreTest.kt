/*
 * Walks one profile state through its whole life. Enabling creates a first profile, and creating
 * another doesn't switch to it. Switching ignores unknown ids. Deleting the active profile moves
 * both the active choice and legacy ownership to the one left, and the last profile survives
 * deletion. Creation stops at MAX_PROFILES, and disabling then re-enabling keeps everything. Each
 * step builds a new BelvaLinProfileStore from the context and reads the state its call returns, so
 * every result must have been persisted.
 */
package uk.co.belvalin.data.iptv

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BelvaLinProfileStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun profilesAreCreatedSwitchedAndDeleted() {
        val main = BelvaLinProfileStore(context).enableProfiles().profiles.single()
        assertEquals(BelvaLinProfileStore.DEFAULT_FIRST_PROFILE_NAME, main.name)

        // A new profile joins without taking over; its blank-padded name is tidied.
        val created = BelvaLinProfileStore(context).createProfile("  Kids \n Room ")
        val kids = created.profiles.last()
        assertEquals("Kids Room", kids.name)
        assertEquals(main.id, created.activeProfileId)

        BelvaLinProfileStore(context).setActiveProfile(kids.id)
        // Unknown ids leave the active profile as it is.
        assertEquals(kids.id, BelvaLinProfileStore(context).setActiveProfile("missing").activeProfileId)

        // Deleting the active profile hands both the active choice and the legacy ownership on.
        val afterDelete = BelvaLinProfileStore(context).deleteProfile(main.id)
        assertEquals(listOf(kids.id), afterDelete.profiles.map { it.id })
        assertEquals(kids.id, afterDelete.legacyOwnerProfileId)
        // The last profile can't be deleted.
        assertEquals(listOf(kids.id), BelvaLinProfileStore(context).deleteProfile(kids.id).profiles.map { it.id })

        val store = BelvaLinProfileStore(context)
        // Two more profiles than the limit are requested, and the extras are not added.
        repeat(BelvaLinProfileStore.MAX_PROFILES + 2) { store.createProfile() }
        val full = BelvaLinProfileStore(context).loadState()
        assertEquals(BelvaLinProfileStore.MAX_PROFILES, full.profiles.size)
        // Only Kids Room is left before the loop, so the first profile created sits at index 1 and
        // is named Profile 2.
        assertEquals("Profile 2", full.profiles[1].name)
        assertTrue(full.enabled)

        assertFalse(BelvaLinProfileStore(context).disableProfiles().enabled)
        // Re-enabling keeps the profiles and the active choice.
        val again = BelvaLinProfileStore(context).enableProfiles()
        assertEquals(BelvaLinProfileStore.MAX_PROFILES, again.profiles.size)
        assertEquals(kids.id, again.activeProfileId)
    }
}
