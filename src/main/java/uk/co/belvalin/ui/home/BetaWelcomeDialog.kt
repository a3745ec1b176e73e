/*
 * Shows a full-screen modal welcome panel for a release candidate: a heading, a summary, four
 * equal-width feature cards and a single continue button. The public entry point wraps the dialog
 * in a focus region keyed "welcome-dialog". The dialog content creates one FocusRequester, passes
 * it to the button and asks for focus from an effect after composition. The same onContinue
 * callback handles both the back press and the button click. Because a Compose Dialog stays on
 * screen while it is composed, the caller must stop composing it inside onContinue for it to
 * close.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.tv.material3.Text

/**
 * usePlatformDefaultWidth = false lets the content fill the window so the dim backdrop covers the
 * whole screen. Back press routes to onContinue, while taps outside are ignored.
 */
@Composable
private fun BetaWelcomeDialogFocusContent(
    onContinue: () -> Unit
) {
    Dialog(
        onDismissRequest = onContinue,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = false
        )
    ) {
        BetaWelcomeContent(onContinue = onContinue)
    }
}

@Composable
private fun BetaWelcomeContent(onContinue: () -> Unit) {
    // remember keeps one requester across recompositions. The button's focusRequester modifier and
    // the launched effect therefore point at the same object; a fresh requester each recomposition
    // would no longer match the attached node.
    val requester = remember { FocusRequester() }

    // Keyed on Unit, so it runs once when the content enters composition. It runs as an effect
    // rather than inline, so the request happens after the button's modifier chain exists.
    LaunchedEffect(Unit) {
        requestBelvaLinFocusAfterComposition(requester)
    }

    // This full-screen box draws the translucent dark backdrop behind the panel and centres the
    // panel within it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BelvaLinThemedColor(0xB8000000)),
        contentAlignment = Alignment.Center
    ) {
        // The panel has a fixed width, and its 28dp padding sits inside the clipped, bordered
        // background.
        Column(
            modifier = Modifier
                .width(760.dp)
                .clip(BelvaLinShapes.card)
                .background(surfaceBrush)
                .border(1.dp, panelBorderLight, BelvaLinShapes.card)
                .padding(28.dp)
        ) {
            Text(
                text = "BELVALIN 1.0 RELEASE CANDIDATE",
                color = accentText,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.8.sp
            )
            Spacer(Modifier.height(7.dp))
            Text(
                text = "BelvaLin 2.0.0-RC2",
                color = Color.White,
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(5.dp))
            Text(
                text = "This is the first BelvaLin 1.0 release candidate for tester validation. Core features are now frozen while compatibility, playback, navigation and stability are checked ahead of the stable release.",
                color = secondaryTextBright,
                fontSize = 10.sp,
                lineHeight = 15.sp
            )

            Spacer(Modifier.height(20.dp))

            // Each card takes weight 1f, so the 704dp inner width (760 minus 2×28 padding) less
            // three 10dp gaps is split evenly: (704 − 30) / 4 = 168.5dp per card.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                BetaFeatureCard(
                    title = "Live TV & IPTV",
                    description = "Live channels, TV Guide, favourites, MultiView and provider-wide search.",
                    modifier = Modifier.weight(1f)
                )
                BetaFeatureCard(
                    title = "Movies & Series",
                    description = "Browse IPTV catalogues with search, favourites, resume and playback history.",
                    modifier = Modifier.weight(1f)
                )
                BetaFeatureCard(
                    title = "Media Servers",
                    description = "Connect Jellyfin, Emby or Plex alongside your IPTV services.",
                    modifier = Modifier.weight(1f)
                )
                BetaFeatureCard(
                    title = "Personalised",
                    description = "Profiles, themes, Home customisation and TV-friendly account setup.",
                    modifier = Modifier.weight(1f)
                )
            }

            Spacer(Modifier.height(20.dp))

            // align(Alignment.End) applies within the parent Column and pins the button to the
            // panel's right edge.
            BetaContinueButton(
                requester = requester,
                onClick = onContinue,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}

@Composable
private fun BetaFeatureCard(
    title: String,
    description: String,
    modifier: Modifier = Modifier
) {
    // A fixed 105dp height keeps all four cards the same size whatever their description length.
    // Text that does not fit is cut off by the clip.
    Column(
        modifier = modifier
            .height(105.dp)
            .clip(BelvaLinShapes.compact)
            .background(
                Brush.linearGradient(
                    listOf(
                        glassSurfaceStartSoft,
                        glassSurfaceEndSoft
                    )
                )
            )
            .border(1.dp, glassBorder, BelvaLinShapes.compact)
            .padding(12.dp)
    ) {
        Text(
            text = title,
            color = Color.White,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = description,
            color = secondaryTextBright,
            fontSize = 9.sp,
            lineHeight = 12.sp
        )
    }
}

@Composable
private fun BetaContinueButton(
    requester: FocusRequester,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // This local flag is written only by onFocusChanged. It selects the gradient, border and text
    // colours below, so focus changes trigger a recomposition.
    var focused by remember { mutableStateOf(false) }

    // Order matters in this chain. focusRequester and onFocusChanged come before clickable, so
    // they attach to the focus target that clickable adds. Padding comes last, so it stays inside
    // the clipped, coloured area.
    Box(
        modifier = modifier
            .focusRequester(requester)
            .belvaLinRememberFocus(
                key = "beta-continue",
                focusRequester = requester
            )
            .onFocusChanged { focused = it.isFocused }
            .clip(BelvaLinShapes.compact)
            .background(
                Brush.linearGradient(
                    if (focused) {
                        // When focused, the button uses the focused gradient pair; otherwise it
                        // falls back to the same soft gradient as the feature cards.
                        listOf(
                            glassFocusedStart,
                            glassFocusedEnd
                        )
                    } else {
                        listOf(
                            glassSurfaceStartSoft,
                            glassSurfaceEndSoft
                        )
                    }
                )
            )
            .border(
                1.dp,
                if (focused) focusBorder else glassBorderStrong,
                BelvaLinShapes.compact
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 22.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Continue to BelvaLin",
            color = if (focused) focusText else primaryText,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * This is the only public entry point. Callers supply onContinue, which runs on both the back
 * press and the button click.
 */
@Composable
fun BetaWelcomeDialog(onContinue: () -> Unit) {
    // active is always true here, so the region is active for as long as the dialog is composed.
    BelvaLinFocusRegion(
        key = "welcome-dialog",
        active = true
    ) {
        BetaWelcomeDialogFocusContent(onContinue)
    }
}
