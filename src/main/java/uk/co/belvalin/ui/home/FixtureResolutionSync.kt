package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import uk.co.belvalin.data.sports.SportsChannelResolver

// Publishes a (possibly partial) resolution to the state on the main thread.
internal suspend fun fixtureResolutionSync(resolution: SportsChannelResolver.Resolution, resolutionState: MutableState<SportsChannelResolver.Resolution?>) {
    // Main.immediate writes straight away when already on the main thread, so Compose state is
    // never written from a background dispatcher.
    withContext(Dispatchers.Main.immediate) {
        resolutionState.value = resolution
    }
}
