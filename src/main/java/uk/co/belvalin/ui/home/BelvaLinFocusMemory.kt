/*
 * Remembers which control last had focus inside nested, named regions and moves focus back to it
 * when content is composed again. A host shares one history, backed by a saveable state holder,
 * with every region below it. Each region takes a slash-joined path under its parent, registers
 * with the history while composed, and keeps a count of its child regions. Controls tagged with
 * belvaLinRememberFocus register their requesters with their region and report focus and key
 * presses to it. Restoring waits until the app is in the foreground and two frames have passed,
 * and the two top-level functions send outside focus requests through a registered requester's
 * region.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.currentCompositeKeyHashCode
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import java.util.WeakHashMap

/**
 * A null value means no host is above, and BelvaLinFocusRegion uses that to wrap itself in a host.
 */
private val LocalFocusHistory: ProvidableCompositionLocal<BelvaLinFocusHistory?> =
  staticCompositionLocalOf { null }

private val LocalFocusRegion: ProvidableCompositionLocal<BelvaLinFocusRegionState?> =
  staticCompositionLocalOf { null }

/**
 * Links each registered requester to its region and bookmark key; being a WeakHashMap, an entry
 * goes once its requester is not strongly referenced elsewhere.
 */
private val focusBindings =
  WeakHashMap<FocusRequester, BelvaLinFocusBinding>()

@Composable
fun BelvaLinFocusHost(content: @Composable () -> Unit) {
  // A nested host reuses the outer history, so all regions under the top host share one bookmark
  // table.
  if (LocalFocusHistory.current !== null) {
    content()
    return
  }
  val stateHolder = rememberSaveableStateHolder()
  val history = remember(stateHolder) { BelvaLinFocusHistory(stateHolder) }

  CompositionLocalProvider(LocalFocusHistory provides history) {
    content()
  }
}

/**
 * An active region is modal: while it is shown, only it and the regions inside it may take focus.
 */
@Composable
fun BelvaLinFocusRegion(
  key: String,
  active: Boolean = false,
  rememberControls: Boolean = true,
  content: @Composable () -> Unit
) {
  val history = LocalFocusHistory.current
  if (history === null) {
    BelvaLinFocusHost {
      BelvaLinFocusRegion(key, active, rememberControls, content)
    }
    return
  }

  val parent = LocalFocusRegion.current
  // For example, key "grid" under a region with path "/home" gives "/home/grid", and at top level
  // it gives "/grid".
  val path = "${parent?.path.orEmpty()}/$key"
  val coroutineScope = rememberCoroutineScope()
  // Only history and path are keys, so rememberControls and the scope keep their first-composition
  // values for this path.
  val region = remember(history, path) {
    BelvaLinFocusRegionState(
      history = history,
      path = path,
      parent = parent,
      coroutineScope = coroutineScope,
      rememberControls = rememberControls
    )
  }

  DisposableEffect(region) {
    // For an active region, the region that held focus when it appeared is set to restoring, with
    // its bookmark as the initial key, so it can take focus back on dispose.
    val modalReturnRegion = if (active) history.focusedRegion else null
    modalReturnRegion?.let { focusedRegion ->
      focusedRegion.restoring = true
      focusedRegion.initialKey = history.bookmarks[focusedRegion.path]
    }
    region.attached = true
    history.enter(region)
    parent?.let { parentRegion ->
      parentRegion.children += 1
    }
    if (active) history.modals.add(region)

    onDispose {
      region.attached = false
      history.active.remove(path)
      history.modals.remove(region)
      parent?.let { parentRegion ->
        parentRegion.children -= 1
        parentRegion.restoreAfterChild()
      }
      // When the return region is the parent, restoreAfterChild already ran for it just above, so
      // it is not called twice.
      if (active && modalReturnRegion !== parent) {
        modalReturnRegion?.restoreAfterChild()
      }
    }
  }

  history.stateHolder.SaveableStateProvider(path) {
    CompositionLocalProvider(LocalFocusRegion provides region) {
      content()
    }
  }

  LaunchedEffect(region) {
    // Give newly-composed items and modal content a render commit before
    // asking Compose to focus them. Checking children after that commit
    // leaves focus to an active child region.
    BelvaLinAppPlaybackLifecycle.awaitForeground()
    repeat(2) { withFrameNanos { } }
    // Children are counted after the two frames, so a child region composed by then handles focus
    // itself. Explicit targets win over plain ones, and with none registered restore gets null.
    if (region.children == 0 && region.rememberControls) {
      region.restore(
        region.explicitTargets.values.firstOrNull()
          ?: region.targets.values.firstOrNull()
      )
    }
  }
}

@Composable
fun Modifier.belvaLinRememberFocus(
  key: String,
  focusRequester: FocusRequester? = null,
  enabled: Boolean = true
): Modifier {
  val region = LocalFocusRegion.current ?: return this
  if (!region.rememberControls) return this
  val ownedRequester = remember { FocusRequester() }
  val target = focusRequester ?: ownedRequester
  // The composite key hash keeps one key used at different call sites from sharing a bookmark.
  val bookmarkKey = "$key@${currentCompositeKeyHashCode}"
  // The availability map stores this State object, so readers see the current enabled value.
  val currentEnabled = rememberUpdatedState(enabled)

  DisposableEffect(region, bookmarkKey, target, enabled) {
    region.availability[bookmarkKey] = currentEnabled
    if (enabled) {
      region.targets[bookmarkKey] = target
      if (focusRequester != null) region.explicitTargets[bookmarkKey] = target
      focusBindings[target] = BelvaLinFocusBinding(region, bookmarkKey)
    }
    onDispose {
      // The index is taken before removal and passed on to targetRemoved.
      val removedIndex = region.targets.keys.indexOf(bookmarkKey)
      // The identity checks stop an older disposal from removing a newer registration under the
      // same key.
      if (region.targets[bookmarkKey] === target) region.targets.remove(bookmarkKey)
      region.targetRemoved(bookmarkKey, removedIndex)
      if (region.explicitTargets[bookmarkKey] === target) region.explicitTargets.remove(bookmarkKey)
      if (focusBindings[target]?.region === region) focusBindings.remove(target)
      if (region.availability[bookmarkKey] === currentEnabled) region.availability.remove(bookmarkKey)
    }
  }

  LaunchedEffect(region, bookmarkKey, enabled) {
    if (enabled) {
      val isBookmarked = region.history.bookmarks[region.path] == bookmarkKey
      // With no bookmark while the region is restoring and has no child regions, the first
      // registered target takes focus.
      val canClaimFresh =
        region.restoring &&
          region.history.bookmarks[region.path] == null &&
          region.children == 0 &&
          region.targets.values.firstOrNull() === target
      if (isBookmarked || canClaimFresh) {
        // Wait until the app is in the foreground and incoming content has
        // been composed for two frames before restoring focus to it.
        BelvaLinAppPlaybackLifecycle.awaitForeground()
        repeat(2) { withFrameNanos { } }
        region.restore(target)
      }
    }
  }

  return this
    .then(if (focusRequester == null) Modifier.focusRequester(target) else Modifier)
    .focusProperties { canFocus = enabled && region.history.canReceiveFocus(region) }
    .onPreviewKeyEvent { event ->
      if (event.type == KeyEventType.KeyDown) {
        // A user key press cancels pending restoration in this region and
        // all of its ancestors.
        var parentRegion: BelvaLinFocusRegionState? = region
        while (parentRegion !== null) {
          parentRegion.restoring = false
          parentRegion = parentRegion.parent
        }
        region.focused(bookmarkKey, explicit = true)
      }
      // Returning false lets the key event go on to the control.
      false
    }
    .onFocusChanged { state ->
      if (state.isFocused && enabled && region.history.canReceiveFocus(region)) {
        region.focused(bookmarkKey)
      }
    }
}

/**
 * Unregistered requesters fall back to a plain requestFocus, with any exception swallowed by
 * runCatching.
 */
fun requestBelvaLinRememberedFocus(requester: FocusRequester) {
  val binding = focusBindings[requester]
  if (binding === null) {
    runCatching { requester.requestFocus() }
    return
  }
  binding.region.restore(requester)
}

/**
 * For a registered requester, the function returns without focusing when the history refuses the
 * request. Otherwise it records the control as explicitly focused and stops restoring in that
 * region only, not its ancestors.
 */
fun requestBelvaLinExplicitFocus(requester: FocusRequester) {
  focusBindings[requester]?.let { binding ->
    if (!binding.region.history.canRequest(binding.region)) return
    binding.region.restoring = false
    binding.region.focused(binding.key, explicit = true)
  }
  runCatching { requester.requestFocus() }
}
