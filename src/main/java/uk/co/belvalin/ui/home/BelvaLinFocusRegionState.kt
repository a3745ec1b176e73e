/*
 * Remembers which keyed target of a focus region last held focus, storing it in history.bookmarks
 * under the region's path, and moves focus back there. focused() records the bookmark. restore(),
 * restoreAfterChild() and targetRemoved() request focus through preferred(), which tries the
 * bookmark, then initialKey, then a fallback. While restoring is set, ordinary focus events on
 * other keys are ignored so a pending restore is not overwritten.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks the remembered focus target of one focus region.
 */
internal class BelvaLinFocusRegionState(
    val history: BelvaLinFocusHistory,
    val path: String,
    val parent: BelvaLinFocusRegionState?,
    val coroutineScope: CoroutineScope,
    val rememberControls: Boolean
) {
    /**
     * Insertion order matters because targetRemoved picks the replacement by the removed target's
     * former index.
     */
    val targets = LinkedHashMap<String, FocusRequester>()
    val explicitTargets = LinkedHashMap<String, FocusRequester>()
    val availability = mutableMapOf<String, State<Boolean>>()
    var children = 0
    /**
     * True only during restore's own focus request, so the focused() call it triggers leaves
     * restoring set.
     */
    private var automaticRequest = false
    var restoring = true
    /**
     * Only a region that had no bookmark when it was created may use the restore fallback as a
     * first-time hint.
     */
    private var initialHintAvailable = history.bookmarks[path] == null
    var initialKey = history.bookmarks[path]
    var attached = false

    fun targetRemoved(key: String, oldIndex: Int) {
        // Only the removal of the bookmarked target, with a valid former index, triggers a
        // replacement.
        if (oldIndex < 0 || history.bookmarks[path] != key) return
        restoring = true
        initialKey = key
        coroutineScope.launch {
            // Wait two frames before choosing a replacement target.
            withFrameNanos {}
            withFrameNanos {}
            if (children == 0 &&
                !targets.containsKey(key) &&
                history.bookmarks[path] == key &&
                history.canRequest(this@BelvaLinFocusRegionState)
            ) {
                // The target at the old index takes over, clamped to the last one. Removing index
                // 4 of 5 leaves 4 targets, so index 3 is used. With no targets left the index is
                // -1, nothing is found and nothing is requested.
                restore(targets.values.elementAtOrNull(oldIndex.coerceAtMost(targets.size - 1)))
            }
        }
    }

    fun restoreAfterChild() {
        coroutineScope.launch {
            BelvaLinAppPlaybackLifecycle.awaitForeground()
            withFrameNanos {}
            withFrameNanos {}
            if (children == 0) restore()
        }
    }

    fun focused(key: String, explicit: Boolean = false) {
        if (explicit) initialHintAvailable = false
        val remembered = history.bookmarks[path]
        if (!explicit && key != remembered) {
            // A disabled remembered target keeps the region restoring toward it.
            val rememberedAvailable = remembered?.let { availability[it]?.value } ?: true
            if (!rememberedAvailable) {
                restoring = true
                initialKey = remembered
                return
            }
        }
        // A non-explicit focus on a key other than the pending initialKey is ignored until the
        // restore lands.
        if (!explicit && restoring && initialKey != null && key != initialKey) return
        if (!automaticRequest) restoring = false
        history.focusedRegion = this
        history.bookmarks.remove(path)
        history.bookmarks[path] = key
    }

    fun preferred(fallback: FocusRequester? = null): FocusRequester? {
        history.bookmarks[path]?.let { remembered -> targets[remembered]?.let { return it } }
        initialKey?.let { hint -> targets[hint]?.let { return it } }
        return fallback
    }

    fun restore(fallback: FocusRequester? = null, initialHint: Boolean = false) {
        if (!history.canRequest(this)) return
        // The fallback is used first only for a first-time hint when nothing was ever remembered;
        // otherwise preferred() decides.
        val target = if (
            initialHint &&
            initialHintAvailable &&
            initialKey == null &&
            fallback != null
        ) {
            fallback
        } else {
            preferred(fallback)
        } ?: return
        if (initialHint) initialHintAvailable = false
        automaticRequest = true
        try {
            val requested = runCatching { target.requestFocus() }.getOrDefault(false)
            // If the request on the chosen target fails or throws, focus is requested once on the
            // caller's fallback.
            if (!requested && fallback != null && target !== fallback) {
                runCatching { fallback.requestFocus() }
            }
        } finally {
            automaticRequest = false
        }
    }
}
