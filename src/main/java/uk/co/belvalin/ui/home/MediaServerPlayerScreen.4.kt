package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.tv.material3.Text
import kotlin.collections.listOf
import uk.co.belvalin.data.iptv.BelvaLinSeekPreviewSource
import uk.co.belvalin.data.iptv.MediaServerPlaybackItem
import uk.co.belvalin.data.iptv.MediaServerPlaybackSource
import uk.co.belvalin.data.iptv.MediaServerSession

// Composable content drawn for the player: the player surface, the error panel, the next-episode
// overlay, the playback info, the track menu and the playback controls.
@Composable
internal fun ResolvedMediaServerPlayerScreenLambda146(
    requester: FocusRequester,
    audioOptions: MutableList<MediaServerPlayerTrackOption>,
    subtitleOptions: List<MediaServerPlayerTrackOption>,
    playlistItems: MutableList<MediaServerPlaybackItem>,
    player: ExoPlayer,
    session: MediaServerSession,
    item: MediaServerPlaybackItem,
    playSessionId: String,
    seekStepMs: Long,
    previousItem: MediaServerPlaybackItem?,
    itemSwitchState: MutableState<Boolean>,
    onItemChange: () -> Unit,
    onPrevious: () -> Unit,
    nextItem: MediaServerPlaybackItem?,
    autoPlayNext: Boolean,
    nextDismissedState: MutableState<Boolean>,
    onNext: () -> Unit,
    canPlayItem: (MediaServerPlaybackItem) -> Boolean,
    controlTargetState: MutableState<BelvaLinPlaybackControlTarget>,
    relatedItems: MutableList<MediaServerPlaybackItem>,
    nextCountdownState: MutableState<Int?>,
    trackMenuVisibleState: MutableState<Boolean>,
    trackMenuTabState: MutableState<MediaServerPlayerTrackMenuTab>,
    trackMenuIndexState: MutableState<Int>,
    lastInteractionState: MutableLongState,
    controlsVisibleState: MutableState<Boolean>,
    playingState: MutableState<Boolean>,
    transitionState: MutableState<Boolean>,
    displayModeState: MutableState<BelvaLinVideoDisplayMode>,
    infoVisibleState: MutableState<Boolean>,
    errorMessageState: MutableState<String?>,
    retryState: MutableState<Boolean>,
    source: MediaServerPlaybackSource,
    audioSummaryState: MutableState<String?>,
    subtitleSummaryState: MutableState<String?>,
    seekPreviewSource: BelvaLinSeekPreviewSource?,
    positionState: MutableLongState,
    durationState: MutableLongState
) {
    // focusRequester comes before focusable so the requester attaches to this Box's own focus
    // target. Key handling for the whole screen runs through this Box, so it only works while this
    // Box holds focus.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(requester)
            .onPreviewKeyEvent {
                // The handler sees every key event before any child of this Box, because preview
                // key events travel from the root down to the focused child. Its Boolean result is
                // returned as-is, so true stops the key from reaching the overlays and controls
                // drawn below. The raw event is passed last, after the full set of states it may
                // read or change.
                ResolvedMediaServerPlayerScreen9Handler(
                    audioOptions,
                    subtitleOptions,
                    playlistItems,
                    player,
                    seekStepMs,
                    previousItem,
                    nextItem,
                    canPlayItem,
                    relatedItems,
                    trackMenuVisibleState,
                    trackMenuTabState,
                    trackMenuIndexState,
                    lastInteractionState,
                    controlsVisibleState,
                    session,
                    item,
                    playSessionId,
                    playingState,
                    onPrevious,
                    itemSwitchState,
                    onItemChange,
                    transitionState,
                    autoPlayNext,
                    onNext,
                    nextDismissedState,
                    controlTargetState,
                    nextCountdownState,
                    it,
                )
            }
            .focusable(),
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // The factory runs once, when the view is first created. The update block runs after that
        // and again whenever a state it reads changes, such as displayModeState, so a display mode
        // change reaches the existing view without rebuilding it or the player surface.
        AndroidView(
            factory = {
                ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda107Lambda106(
                    player,
                    displayModeState,
                    it
                )
            },
            modifier = Modifier.fillMaxSize(),
            update = {
                ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda109Lambda108(
                    player,
                    displayModeState,
                    it
                )
            }
        )
        // Taps on the player surface only count while no menu, info panel, countdown or error is shown.
        val noOverlayOpen = !ResolvedMediaServerPlayerScreenLambda71(trackMenuVisibleState) &&
                !ResolvedMediaServerPlayerScreenLambda44(infoVisibleState) &&
                ResolvedMediaServerPlayerScreenLambda47(nextCountdownState) == null &&
                ResolvedMediaServerPlayerScreenLambda56(errorMessageState) == null
        // Box children draw in declaration order, so this invisible tap layer sits above the video
        // but below every overlay declared after it. It is disabled while any menu, info panel,
        // countdown or error is open, so a tap cannot act on the surface hidden behind that
        // overlay.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clickable(
                    enabled = noOverlayOpen,
                    onClick = {
                        ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda111Lambda110(
                            controlsVisibleState,
                            controlTargetState,
                            lastInteractionState
                        )
                    }
                )
        )
        // The state is read once into a local, so the null check and the shown message use the
        // same value within this composition.
        val errorMessage = ResolvedMediaServerPlayerScreenLambda56(errorMessageState)
        if (errorMessage != null) {
            // The whole panel is the retry target. Padding comes after clickable, so the padded
            // margin around the text also responds to taps.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(
                        color = BelvaLinThemedColor(3860472362L),
                        shape = BelvaLinShapes.compact
                    )
                    .border(
                        width = 1.dp,
                        color = BelvaLinThemedColor(4287782247L),
                        shape = BelvaLinShapes.compact
                    )
                    .clickable(
                        onClick = {
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda116Lambda113Lambda112(
                                player,
                                retryState,
                                source,
                                item,
                                audioSummaryState,
                                subtitleSummaryState,
                                errorMessageState,
                                playingState,
                                controlsVisibleState,
                                lastInteractionState
                            )
                        }
                    )
                    .padding(horizontal = 18.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The fixed heading and the message go on separate lines. For example, a
                    // message of "Timeout" shows as "Playback error" with "Timeout" beneath it.
                    Text(
                        text = "Playback error\n$errorMessage",
                        color = BelvaLinThemedColor(4294039772L),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(
                        modifier = Modifier.height(8.dp)
                    )
                    Text(
                        text = "OK  Retry     Back  Exit",
                        color = BelvaLinThemedColor(4289961122L),
                        fontSize = 9.sp
                    )
                }
            }
        }
        // The overlay needs both a countdown value and a next item. When the countdown is set but
        // nextItem is null, nothing is shown here.
        val countdownSeconds = ResolvedMediaServerPlayerScreenLambda47(nextCountdownState)
        if (countdownSeconds != null && nextItem != null) {
            MediaServerNextEpisodeOverlay(
                nextItem,
                countdownSeconds,
                {
                    // This first callback gets everything needed to move on to nextItem, including
                    // the session, the current item, the play session id, the player and the
                    // switch and transition states.
                    ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda118Lambda117(
                        nextItem,
                        autoPlayNext,
                        session,
                        item,
                        playSessionId,
                        player,
                        onNext,
                        itemSwitchState,
                        nextDismissedState,
                        onItemChange,
                        transitionState
                    )
                },
                {
                    // This second callback only touches the dismissed flag, the countdown and the
                    // last interaction time. It does not change the item or the player.
                    ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda120Lambda119(
                        nextDismissedState,
                        nextCountdownState,
                        lastInteractionState
                    )
                },
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 36.dp, end = 36.dp)
            )
        }
        // The info overlay and the track menu share the same CenterEnd spot and end padding, so
        // each one is drawn in the same place on screen.
        if (ResolvedMediaServerPlayerScreenLambda44(infoVisibleState)) {
            BelvaLinPlaybackInfoOverlay(
                player,
                session.provider.displayName,
                ResolvedMediaServerPlayerScreenLambda62(audioSummaryState),
                ResolvedMediaServerPlayerScreenLambda65(subtitleSummaryState),
                ResolvedMediaServerPlayerScreenLambda37(displayModeState),
                {
                    ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda122Lambda121(
                        infoVisibleState,
                        controlsVisibleState,
                        lastInteractionState
                    )
                },
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 44.dp)
            )
        }
        if (ResolvedMediaServerPlayerScreenLambda71(trackMenuVisibleState)) {
            MediaServerTrackMenu(
                Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 44.dp),
                ResolvedMediaServerPlayerScreenLambda74(trackMenuTabState),
                audioOptions,
                subtitleOptions,
                ResolvedMediaServerPlayerScreenLambda77(trackMenuIndexState),
                {
                    // This callback switches between the audio and subtitle lists, so it needs
                    // both option lists and the tab and index states.
                    ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda124Lambda123(
                        audioOptions,
                        subtitleOptions,
                        trackMenuTabState,
                        trackMenuIndexState,
                        controlsVisibleState,
                        lastInteractionState,
                        it
                    )
                },
                { index, option ->
                    ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda126Lambda125(
                        player,
                        trackMenuIndexState,
                        trackMenuVisibleState,
                        controlsVisibleState,
                        lastInteractionState,
                        index,
                        option
                    )
                }
            )
        }
        // The controls are declared last, so they draw above every other layer in this Box. The
        // scrim fades from transparent at the top to dark at the bottom, which keeps the white
        // title readable over bright video.
        if (ResolvedMediaServerPlayerScreenLambda34(controlsVisibleState)) {
            val scrimBrush = androidx.compose.ui.graphics.Brush.verticalGradient(
                listOf(
                    Color.Transparent,
                    BelvaLinThemedColor(3858759680L)
                )
            )
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(scrimBrush)
                    .padding(
                        start = 42.dp,
                        end = 42.dp,
                        top = 48.dp,
                        bottom = 30.dp
                    ),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The title is limited to one line with an ellipsis, so a long title cannot
                    // push the controls down.
                    Text(
                        text = item.displayTitle,
                        color = Color.White,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The subtitle and its 3.dp spacer appear together only when displaySubtitle
                    // is not null, so no empty gap is left when it is absent.
                    item.displaySubtitle?.let { subtitle ->
                        Spacer(
                            modifier = Modifier.height(3.dp)
                        )
                        Text(
                            text = subtitle,
                            color = BelvaLinThemedColor(4289706695L),
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    Spacer(
                        modifier = Modifier.height(10.dp)
                    )
                    // The arguments are positional, so their order must match the parameters of
                    // BelvaLinPlaybackControls. The previous and next actions are offered
                    // according to whether previousItem and nextItem are null. Every action
                    // callback receives controlTargetState, and seekPreviewSource may be null.
                    BelvaLinPlaybackControls(
                        ResolvedMediaServerPlayerScreenLambda25(positionState),
                        ResolvedMediaServerPlayerScreenLambda28(durationState),
                        ResolvedMediaServerPlayerScreenLambda31(playingState),
                        seekStepMs,
                        ResolvedMediaServerPlayerScreenLambda37(displayModeState),
                        ResolvedMediaServerPlayerScreenLambda40(controlTargetState),
                        "Back  Exit",
                        ::formatPlaybackTime,
                        {
                            // This callback receives a value from the controls along with the
                            // duration and position states, so it can work out a target relative
                            // to the current item's length.
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda144Lambda143Lambda130Lambda129(
                                player,
                                controlTargetState,
                                durationState,
                                positionState,
                                controlsVisibleState,
                                lastInteractionState,
                                it
                            )
                        },
                        previousItem != null,
                        nextItem != null,
                        {
                            // The previous-item callback passes previousItem through even when it
                            // is null. The availability flag above is the only check made at this
                            // level.
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda144Lambda143Lambda132Lambda131(
                                controlTargetState,
                                previousItem,
                                session,
                                item,
                                playSessionId,
                                player,
                                onPrevious,
                                itemSwitchState,
                                onItemChange,
                                transitionState
                            )
                        },
                        {
                            // The next-item callback receives the same set of states as the
                            // countdown overlay's play callback, together with controlTargetState.
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda144Lambda143Lambda134Lambda133(
                                controlTargetState,
                                nextItem,
                                autoPlayNext,
                                session,
                                item,
                                playSessionId,
                                player,
                                onNext,
                                itemSwitchState,
                                nextDismissedState,
                                onItemChange,
                                transitionState
                            )
                        },
                        {
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda144Lambda143Lambda136Lambda135(
                                controlTargetState,
                                player,
                                session,
                                item,
                                playSessionId,
                                playingState,
                                controlsVisibleState,
                                lastInteractionState
                            )
                        },
                        {
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda144Lambda143Lambda138Lambda137(
                                controlTargetState,
                                displayModeState,
                                controlsVisibleState,
                                lastInteractionState
                            )
                        },
                        {
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda144Lambda143Lambda140Lambda139(
                                controlTargetState,
                                audioOptions,
                                subtitleOptions,
                                trackMenuTabState,
                                trackMenuIndexState,
                                infoVisibleState,
                                trackMenuVisibleState,
                                controlsVisibleState,
                                lastInteractionState
                            )
                        },
                        {
                            ResolvedMediaServerPlayerScreenLambda146Lambda145Lambda144Lambda143Lambda142Lambda141(
                                controlTargetState,
                                infoVisibleState,
                                trackMenuVisibleState,
                                controlsVisibleState,
                                lastInteractionState
                            )
                        },
                        seekPreviewSource = seekPreviewSource
                    )
                }
            }
        }
    }
}
