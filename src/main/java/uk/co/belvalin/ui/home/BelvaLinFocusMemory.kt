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

private val LocalFocusHistory: ProvidableCompositionLocal<BelvaLinFocusHistory?> =
  staticCompositionLocalOf { null }

private val LocalFocusRegion: ProvidableCompositionLocal<BelvaLinFocusRegionState?> =
  staticCompositionLocalOf { null }

private val focusBindings =
  WeakHashMap<FocusRequester, BelvaLinFocusBinding>()

@Composable
fun BelvaLinFocusHost(content: @Composable () -> Unit) {
  // A host nested inside another reuses the outer history, so every region in one tree shares a
  // single bookmark map and modal stack.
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

@Composable
fun BelvaLinFocusRegion(
  name: String,
  modal: Boolean = false,
  rememberControls: Boolean = true,
  content: @Composable () -> Unit
) {
  val history = LocalFocusHistory.current
  // A region composed without a host wraps itself in one and recomposes inside it, so callers
  // never need to add the host explicitly.
  if (history === null) {
    BelvaLinFocusHost {
      BelvaLinFocusRegion(name, modal, rememberControls, content)
    }
    return
  }

  val parent = LocalFocusRegion.current
  // Paths nest by parent, e.g. a region "row" under "home" gets "/home/row"; the path keys
  // bookmarks, saveable state and the active map.
  val path = "${parent?.path.orEmpty()}/$name"
  val coroutineScope = rememberCoroutineScope()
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
    // Captured before history.enter(region) so it names the region that held focus before this
    // modal opened; it is flagged as restoring with its bookmark as the initial key.
    val modalReturnRegion = if (modal) history.focusedRegion else null
    modalReturnRegion?.let { focusedRegion ->
      focusedRegion.restoring = true
      focusedRegion.initialKey = history.bookmarks[focusedRegion.path]
    }
    region.attached = true
    history.enter(region)
    parent?.let { parentRegion ->
      parentRegion.children += 1
    }
    if (modal) history.modals.add(region)

    onDispose {
      region.attached = false
      history.active.remove(path)
      history.modals.remove(region)
      parent?.let { parentRegion ->
        parentRegion.children -= 1
        parentRegion.restoreAfterChild()
      }
      // The modal's return region is restored separately unless it is the parent, which already
      // restored just above; this avoids restoring the same region twice.
      if (modal && modalReturnRegion !== parent) {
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
    // A region with active child regions leaves focus to them; explicitly supplied requesters win
    // over owned ones when choosing the first target.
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
  identity: String,
  requester: FocusRequester? = null,
  enabled: Boolean = true
): Modifier {
  val region = LocalFocusRegion.current ?: return this
  if (!region.rememberControls) return this
  val ownedRequester = remember { FocusRequester() }
  val target = requester ?: ownedRequester
  // The composite key hash separates two controls sharing an identity at different call sites, so
  // each has its own bookmark key.
  val key = "$identity@${currentCompositeKeyHashCode}"
  val currentEnabled = rememberUpdatedState(enabled)

  DisposableEffect(region, key, target, enabled) {
    region.availability[key] = currentEnabled
    if (enabled) {
      region.targets[key] = target
      if (requester != null) region.explicitTargets[key] = target
      focusBindings[target] = BelvaLinFocusBinding(region, key)
    }
    onDispose {
      // The index is read before removal so targetRemoved can pick a neighbour at the same
      // position.
      val removedIndex = region.targets.keys.indexOf(key)
      // Removal is guarded by identity so a newer registration under the same key is not dropped
      // when the older effect disposes.
      if (region.targets[key] === target) region.targets.remove(key)
      region.targetRemoved(key, removedIndex)
      if (region.explicitTargets[key] === target) region.explicitTargets.remove(key)
      if (focusBindings[target]?.region === region) focusBindings.remove(target)
      if (region.availability[key] === currentEnabled) region.availability.remove(key)
    }
  }

  LaunchedEffect(region, key, enabled) {
    if (enabled) {
      val isBookmarked = region.history.bookmarks[region.path] == key
      // With no bookmark yet, only the region's first target may claim focus, and only while the
      // region is restoring and has no child regions.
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
    .then(if (requester == null) Modifier.focusRequester(target) else Modifier)
    .focusProperties { canFocus = enabled && region.history.canReceiveFocus(region) }
    .onPreviewKeyEvent { event ->
      if (event.type == KeyEventType.KeyDown) {
        // A user key press cancels pending restoration in this region and
        // all of its ancestors.
        var parentRegion: BelvaLinFocusRegionState? = region
        // Walks up every ancestor so none of them pulls focus back after the user has moved it.
        while (parentRegion !== null) {
          parentRegion.restoring = false
          parentRegion = parentRegion.parent
        }
        region.focused(key, explicit = true)
      }
      // Returning false lets the key event continue to normal focus navigation.
      false
    }
    .onFocusChanged { state ->
      if (state.isFocused && enabled && region.history.canReceiveFocus(region)) {
        region.focused(key)
      }
    }
}

fun FocusRequester.requestBelvaLinRememberedFocus() {
  val binding = focusBindings[this]
  if (binding === null) {
    // Unbound requesters fall back to plain focus; runCatching absorbs the failure thrown when the
    // requester is not attached.
    runCatching { requestFocus() }
    return
  }
  binding.region.restore(this, respectDpadCooldown = true)
}

fun FocusRequester.requestBelvaLinExplicitFocus() {
  focusBindings[this]?.let { binding ->
    if (!binding.region.history.canRequest(binding.region)) return
    binding.region.restoring = false
    binding.region.focused(binding.key, explicit = true)
  }
  runCatching { requestFocus() }
}
