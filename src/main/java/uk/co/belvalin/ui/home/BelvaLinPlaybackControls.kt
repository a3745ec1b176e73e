/*
 * Builds the on-screen playback controls for a TV player in Compose. It draws a scrub timeline
 * with position and duration, a wrapping row of action buttons and a key-hint line, plus an
 * overlay that frames any controls under a title card. Callers own all state, passing in position,
 * duration, play state and the selected target and receiving every action back through callbacks.
 * The selected target decides which button is highlighted, how thick the timeline is, whether a
 * seek thumbnail shows and which hints appear. The overlay takes its controls as a slot and
 * tightens padding and type size when its space is small.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import uk.co.belvalin.data.iptv.BelvaLinSeekPreviewSource

/**
 * Draws a stateless control panel: nothing here changes playback, and each tap, accessibility
 * adjustment or button press only calls the matching callback.
 */
@Composable
fun BelvaLinPlaybackControls(
    positionMs: Long,
    durationMs: Long,
    isPlaying: Boolean,
    seekIntervalMs: Long,
    videoDisplayMode: BelvaLinVideoDisplayMode,
    selectedTarget: BelvaLinPlaybackControlTarget,
    backLabel: String,
    formatTime: (Long) -> String,
    onSeekTo: (Long) -> Unit,
    hasPreviousEpisode: Boolean = false,
    hasNextEpisode: Boolean = false,
    onPreviousEpisode: () -> Unit = {},
    onNextEpisode: () -> Unit = {},
    onPlayPause: () -> Unit,
    onVideoMode: () -> Unit,
    onTracks: () -> Unit,
    onInfo: () -> Unit,
    modifier: Modifier = Modifier,
    withSurface: Boolean = true,
    /**
     * Seek thumbnail frames. When supplied, a frame is shown above the timeline
     * while the Seek row is selected. `null` shows no frame.
     */
    seekPreviewSource: BelvaLinSeekPreviewSource? = null,
) {
    // A duration of zero or less gives 0 rather than dividing by zero; 30,000 of 120,000 ms gives
    // 0.25, and a position past the end, such as 130,000, clamps to 1.
    val progress = if (durationMs > 0L) (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0f, 1f) else 0f
    val seekSelected = selectedTarget == BelvaLinPlaybackControlTarget.SEEK
    // The preview frame follows the playhead itself, so it moves as the caller updates positionMs
    // during seeking.
    val previewPositionMs = positionMs

    // Expose the timeline as an adjustable progress element for accessibility,
    // and let a tap on the bar seek straight to that spot.
    val positionFraction = progress
    // Keyed on the fraction, duration and callback, so the semantics block is rebuilt whenever any
    // of them changes and setProgress never seeks against a stale duration.
    val seekRangeSemantics: SemanticsPropertyReceiver.() -> Unit = remember(positionFraction, durationMs, onSeekTo) {
        {
            progressBarRangeInfo = ProgressBarRangeInfo(positionFraction, 0f..1f)
            // An accessibility service passes a target fraction, which is clamped and scaled, so
            // 0.5 of 120,000 ms seeks to 60,000 ms; returning false with an unknown duration
            // reports the action as not handled.
            setProgress { fraction ->
                if (durationMs > 0L) {
                    onSeekTo((durationMs.toDouble() * fraction.coerceIn(0f, 1f)).toLong())
                    true
                } else {
                    false
                }
            }
        }
    }
    // Position is not a key because a tap needs only the duration and the callback to work out its
    // target.
    val tapToSeek: PointerInputEventHandler = remember(durationMs, onSeekTo) {
        PointerInputEventHandler {
            detectTapGestures(onTap = { tap ->
                if (durationMs > 0L && size.width > 0) {
                    // Tap x over the bar's width gives the fraction: a tap at 300 px on a 1,200 px
                    // bar with a 3,600,000 ms duration seeks to 900,000 ms; the width check above
                    // avoids dividing by zero before layout.
                    onSeekTo((durationMs.toDouble() * (tap.x / size.width).coerceIn(0f, 1f)).toLong())
                }
            })
        }
    }

    // With withSurface false the glass background and outer padding are dropped, so the panel can
    // sit inside a container that already draws its own surface.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .then(if (withSurface) Modifier.belvaLinGlassSurface().padding(16.dp) else Modifier),
        verticalArrangement = Arrangement.Top,
    ) {
        // Seeking-thumbnail frame sits directly above the scrub timeline,
        // shown only while the Seek row is selected.
        if (seekSelected && seekPreviewSource != null && durationMs > 0L) {
            BelvaLinSeekPreview(
                source = seekPreviewSource,
                positionMs = previewPositionMs,
                formatTime = formatTime,
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(38.dp)
                .background(Color.Transparent)
                .padding(horizontal = if (withSurface) 8.dp else 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = formatTime(positionMs),
                color = primaryText,
                fontSize = 10.sp,
            )

            Spacer(Modifier.width(12.dp))

            // Semantics and taps are attached to this 30 dp box rather than the thin track, so the
            // touch area is far taller than the visible bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp)
                    .semantics(properties = seekRangeSemantics)
                    .pointerInput(durationMs, tapToSeek),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The track grows from 3 dp to 5 dp while Seek is selected, as the focus cue for
                // the timeline.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(if (seekSelected) 5.dp else 3.dp)
                        .background(panelBorderLight, BelvaLinShapes.pill),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The filled part's width is the progress fraction of the track, so 0 draws
                    // nothing and 1 fills it.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .background(accentBright, BelvaLinShapes.pill),
                    )
                }
            }

            Spacer(Modifier.width(12.dp))

            // A placeholder stands in for the end time while the duration is unknown.
            Text(
                text = if (durationMs > 0L) formatTime(durationMs) else "--:--",
                color = secondaryTextBright,
                fontSize = 10.sp,
            )
        }

        Spacer(Modifier.height(8.dp))

        // Buttons wrap onto extra rows when space runs out; the episode buttons appear only when
        // their flags are set, keeping the order previous, play, next, video, tracks, info.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (hasPreviousEpisode) {
                BelvaLinPlaybackAction(
                    text = "‹ Episode",
                    selected = selectedTarget == BelvaLinPlaybackControlTarget.PREVIOUS_EPISODE,
                    onClick = onPreviousEpisode,
                )
            }
            BelvaLinPlaybackAction(
                text = if (isPlaying) "Pause" else "Play",
                selected = selectedTarget == BelvaLinPlaybackControlTarget.PLAY_PAUSE,
                onClick = onPlayPause,
            )
            if (hasNextEpisode) {
                BelvaLinPlaybackAction(
                    text = "Episode ›",
                    selected = selectedTarget == BelvaLinPlaybackControlTarget.NEXT_EPISODE,
                    onClick = onNextEpisode,
                )
            }
            BelvaLinPlaybackAction(
                text = "Video · ${videoDisplayMode.displayName}",
                selected = selectedTarget == BelvaLinPlaybackControlTarget.VIDEO,
                onClick = onVideoMode,
            )
            BelvaLinPlaybackAction(
                text = "Audio & subtitles",
                selected = selectedTarget == BelvaLinPlaybackControlTarget.TRACKS,
                onClick = onTracks,
            )
            BelvaLinPlaybackAction(
                text = "Playback info",
                selected = selectedTarget == BelvaLinPlaybackControlTarget.INFO,
                onClick = onInfo,
            )
        }

        Spacer(Modifier.height(10.dp))

        // The interval is shown in whole seconds by integer division, so 15,000 ms reads 15 and
        // anything under 1,000 ms reads 0.
        Text(
            text = if (seekSelected) {
                "← →  Seek ${seekIntervalMs / 1000L}s     ↓  Options     $backLabel"
            } else {
                "← →  Move     ↑  Timeline     OK  Select     $backLabel"
            },
            color = secondaryText,
            fontSize = 9.sp,
            maxLines = 2,
        )
    }
}

@Composable
private fun BelvaLinPlaybackAction(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The one selected flag drives both the selected and the highlighted look of the shared
    // button.
    BelvaLinActionButton(
        text = text,
        onClick = onClick,
        selected = selected,
        highlighted = selected,
    )
}

/**
 * Lays out a title card over the video: optional metadata, the title with a play-state badge,
 * optional up-next text, then the supplied controls.
 */
@Composable
fun BelvaLinOnDemandPlaybackOverlay(
    title: String,
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    metadata: String? = null,
    upNext: String? = null,
    controls: @Composable () -> Unit,
) {
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Either dimension being small is enough, so a 960 by 340 dp area is compact because its
        // height is under 360 dp.
        val compact = maxWidth < 600.dp ||
            maxHeight < 360.dp
        val horizontalPadding = if (compact) 12.dp else 30.dp
        // The gradient runs from transparent at the top to 75% app background at the bottom,
        // darkening the video behind the card.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            appBackground.copy(alpha = 0.75f),
                        ),
                    ),
                )
                .padding(
                    start = horizontalPadding,
                    end = horizontalPadding,
                    top = if (compact) 14.dp else 32.dp,
                    bottom = if (compact) 10.dp else 20.dp,
                ),
            verticalArrangement = Arrangement.Top,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .belvaLinGlassSurface()
                    .padding(if (compact) 12.dp else 18.dp),
                verticalArrangement = Arrangement.Top,
            ) {
            // The metadata line and its gap are left out when there is none, so the title sits at
            // the top.
            if (metadata != null) {
                Text(
                    text = metadata,
                    color = secondaryTextBright,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
            }
            // The title takes the remaining width and ellipsizes, so a long title never pushes the
            // Playing or Paused badge off the row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = primaryText,
                    fontSize = if (compact) 16.sp else 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.width(16.dp))
                Text(
                    text = if (isPlaying) "Playing" else "Paused",
                    modifier = Modifier
                        .background(Color.White.copy(alpha = 0.07f), BelvaLinShapes.compact)
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    color = secondaryTextBright,
                    fontSize = 10.sp,
                )
            }
            // The up-next line and its gap appear together, so no empty space is left when there
            // is no up-next text.
            if (upNext != null) {
                Spacer(Modifier.height(4.dp))
                Text(
                    text = upNext,
                    color = secondaryText,
                    fontSize = 10.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The controls slot always comes last, 8 dp below the text, inside the same glass
            // card.
            controls()
            }
        }
    }
}

/**
 * Text over the playing video: the size varies by line, the weight and spacing stay the same.
 */
fun belvaLinPlayerTextStyle(size: TextUnit): TextStyle = TextStyle(
    fontSize = size,
    fontWeight = FontWeight.Medium,
    letterSpacing = 0.sp,
)

@Composable
fun BelvaLinNextEpisodeActionButton(
    label: String,
    primary: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Forwards to the shared action button with only the primary flag, passing no selected or
    // highlighted state.
    BelvaLinActionButton(
        text = label,
        primary = primary,
        onClick = onClick,
        modifier = modifier,
    )
}
