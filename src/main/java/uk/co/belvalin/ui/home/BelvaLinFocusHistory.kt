/*
 * Tracks entered focus regions by path, caps the bookmark map and clears evicted keys from the
 * saveable state holder, and restricts focus to the topmost modal's subtree.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class BelvaLinFocusHistory(val stateHolder: SaveableStateHolder) {
    var focusedRegion: BelvaLinFocusRegionState? = null
    val bookmarks = linkedMapOf<String, String>()
    val active = mutableMapOf<String, BelvaLinFocusRegionState>()
    val modals: SnapshotStateList<BelvaLinFocusRegionState> = mutableStateListOf()

    fun enter(region: BelvaLinFocusRegionState) {
        active[region.path] = region
        // Evict the oldest bookmarks whose regions are no longer active.
        while (bookmarks.size > 128) {
            // Eviction goes oldest-first in insertion order and stops when every remaining key is
            // active, so the map can stay above 128.
            val evictable = bookmarks.keys.firstOrNull { it !in active } ?: break
            bookmarks.remove(evictable)
            stateHolder.removeState(evictable)
        }
    }

    fun canReceiveFocus(region: BelvaLinFocusRegionState): Boolean {
        val modal = modals.lastOrNull() ?: return true
        // The trailing slash admits only the modal and its descendants: with modal path a/b, a/b/c
        // passes but a/bc does not.
        return region.path == modal.path || region.path.startsWith("${modal.path}/")
    }
    fun canRequest(region: BelvaLinFocusRegionState): Boolean =
        region.attached && BelvaLinAppPlaybackLifecycle.isForeground.value && canReceiveFocus(region)
}
