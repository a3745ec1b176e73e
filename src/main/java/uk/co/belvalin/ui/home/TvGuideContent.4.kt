package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.BelvaLinFavouriteStore
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.deployment.BelvaLinFeatures

internal fun clearCategory(categoryState: MutableState<XtreamCategory?>) = setSelectedCategory(categoryState, null)

/**
 * The action receives the list as read at the moment of the call, not a live view of the state.
 */
internal fun invokeWithStreams(action: (XtreamStream, List<XtreamStream>) -> Unit, stream: XtreamStream, streamsState: MutableState<List<XtreamStream>>) = action(stream, streamsOf(streamsState))

/**
 * A stream with no guide entry gets an empty programme list rather than null. The lookup time is
 * whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
 */
internal fun recordCurrent(
    tvLibraryController: BelvaLinTvLibraryController,
    stream: XtreamStream,
    epgState: MutableState<Map<String, List<XtreamEpgProgramme>>>
) = tvLibraryController.record(
    stream,
    programmeAt(epgOf(epgState)[stream.id].orEmpty(), System.currentTimeMillis() / 1000)
)

internal fun openCatchUp(
    tvLibraryController: BelvaLinTvLibraryController,
    stream: XtreamStream
) = tvLibraryController.catchUp(stream)

internal fun selectProgramme(
    stream: XtreamStream,
    programme: XtreamEpgProgramme,
    selectedProgrammeState: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>
) = setSelectedProgramme(selectedProgrammeState, stream to programme)

internal fun selectStream(
    stream: XtreamStream,
    selectedStreamState: MutableState<XtreamStream?>,
    posterUrlState: MutableState<String?>,
    isVisibleState: MutableState<Boolean>
) {
    setSelectedStream(selectedStreamState, stream)
    // The poster URL is reset on every selection, so an earlier stream's artwork is not shown with
    // the new one.
    setText(posterUrlState, null)
    // The panel is made visible only after the stream and poster have been set.
    setVisible(isVisibleState, true)
}

internal fun launchActions(
    scope: CoroutineScope,
    favouriteStore: BelvaLinFavouriteStore,
    session: XtreamSession,
    stream: XtreamStream,
    programmes: List<XtreamEpgProgramme>,
    debugLoggingState: MutableState<Boolean>,
    features: BelvaLinFeatures,
    resolvingState: MutableState<Boolean>,
    failedState: MutableState<Boolean>,
    pendingStreamState: MutableState<XtreamStream?>,
    playbackInfoLabelState: MutableState<String?>,
    qualityWarningLabelState: MutableState<String?>
) {
    // This returns as soon as the coroutine is started. The resolving, failed, pending and label
    // states change later, and the work stops if the scope is cancelled.
    scope.launch {
        selectActions(
            favouriteStore = favouriteStore,
            session = session,
            stream = stream,
            programmes = programmes,
            debugLoggingState = debugLoggingState,
            features = features,
            resolvingState = resolvingState,
            failedState = failedState,
            pendingStreamState = pendingStreamState,
            playbackInfoLabelState = playbackInfoLabelState,
            qualityWarningLabelState = qualityWarningLabelState
        )
    }
}

internal fun clearPendingStream(pendingStreamState: MutableState<XtreamStream?>) = setPendingStream(pendingStreamState, null)

internal fun clearProgramme(selectedProgrammeState: MutableState<Pair<XtreamStream, XtreamEpgProgramme>?>) =
    setSelectedProgramme(selectedProgrammeState, null)

internal fun clearFlag(flagState: MutableState<Boolean>) = setFlag(flagState, false)

@Composable
private fun TvGuideJumpToNowButton(
    requester: FocusRequester,
    onDown: () -> Unit,
    onClick: () -> Unit
) {
    // This one flag drives the background, border and text colours together.
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .focusRequester(requester)
            // The down arrow is handed to the caller instead of the default focus search.
            .onPreviewKeyEvent {
                // Only key-down is handled. Without this check the same press would also be seen
                // on key-up and onDown would run twice.
                if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Every other key returns false and keeps its normal handling, including the other
                // arrows and the select key that triggers clickable.
                when (it.key) {
                    Key.DirectionDown -> {
                        onDown()
                        // Returning true consumes the press, so the default focus search never
                        // also moves focus downward.
                        true
                    }
                    else -> false
                }
            }
            .belvaLinRememberFocus("guide-now", requester)
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(
                brush = Brush.linearGradient(
                    if (focused) {
                        listOf(glassFocusedStart, glassFocusedEnd)
                    } else {
                        listOf(glassSurfaceStartSoft, glassSurfaceEndSoft)
                    }
                )
            )
            .border(
                1.dp,
                if (focused) focusBorder else glassBorderStrong,
                BelvaLinShapes.compact
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 5.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Jump to Now",
            color = if (focused) focusText else primaryText,
            fontSize = 8.5.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
