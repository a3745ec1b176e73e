/*
 * Supplies the placeholders shown instead of home content: two spinner-and-caption loaders and a
 * message card, plus a classifier that picks the card's kind from its title. Both loaders draw the
 * same 18 dp spinner over a small caption. One fades in as a single unit. The other reveals the
 * spinner and then the caption on staggered delays. belvaLinStateKindForTitle can supply the kind
 * for BelvaLinContentStateMessage, which styles only ERROR differently.
 */
package uk.co.belvalin.ui.home

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

@Composable
fun BelvaLinLoadingState(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on text, so a new caption gets a fresh Animatable that starts at 0 rather than
    // continuing from the previous opacity.
    val alpha = remember(text) { Animatable(0f) }
    LaunchedEffect(text) {
        // Snapping first makes every run start fully transparent before the 170 ms fade to opaque.
        alpha.snapTo(0f)
        alpha.animateTo(1f, tween(170, easing = FastOutSlowInEasing))
    }
    // Reading alpha.value inside the graphicsLayer lambda applies the fade at the layer level on
    // each frame.
    Column(
        modifier = modifier.graphicsLayer { this.alpha = alpha.value },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = accentBright,
            strokeWidth = 1.5.dp,
        )
        Spacer(Modifier.height(10.dp))
        Text(text, color = secondaryTextBright, fontSize = 9.5.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.35.sp)
    }
}

@Composable
fun BelvaLinDeferredSectionLoading(
    text: String,
    wheelRevealAfterMs: Long = 40L,
    labelRevealAfterMs: Long = 220L,
) {
    // Both flags are remembered per caption, so changing text resets them and replays the staged
    // reveal.
    var revealWheel by remember(text) { mutableStateOf(false) }
    var revealLabel by remember(text) { mutableStateOf(false) }
    // The effect also restarts when only the delays change. remember keeps the flags in that case,
    // so they are cleared explicitly before waiting again.
    LaunchedEffect(text, wheelRevealAfterMs, labelRevealAfterMs) {
        revealWheel = false
        revealLabel = false
        delay(wheelRevealAfterMs)
        revealWheel = true
        // Waits only for the gap between the two reveal points, clamped at zero. With the defaults
        // the wheel appears at 40 ms and the label 180 ms later, at 220 ms. If labelRevealAfterMs
        // were 20, the label would appear together with the wheel at 40 ms.
        delay((labelRevealAfterMs - wheelRevealAfterMs).coerceAtLeast(0L))
        revealLabel = true
    }
    val wheelAlpha by animateFloatAsState(
        targetValue = if (revealWheel) 1f else 0f,
        animationSpec = tween(110, easing = FastOutSlowInEasing),
        label = "belvaLinSectionLoaderAlpha",
    )
    // The wheel grows slightly, from 98.5% to full size, while it fades in.
    val wheelScale by animateFloatAsState(
        targetValue = if (revealWheel) 1f else 0.985f,
        animationSpec = tween(160, easing = FastOutSlowInEasing),
        label = "belvaLinSectionLoaderScale",
    )
    val labelAlpha by animateFloatAsState(
        targetValue = if (revealLabel) 1f else 0f,
        animationSpec = tween(130, easing = FastOutSlowInEasing),
        label = "belvaLinSectionLoaderLabelAlpha",
    )
    // Fills the available space and centres itself, whereas BelvaLinLoadingState takes its
    // placement from the caller's modifier.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.graphicsLayer {
                alpha = wheelAlpha
                scaleX = wheelScale
                scaleY = wheelScale
            },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = accentBright,
                strokeWidth = 1.5.dp,
            )
            Spacer(Modifier.height(10.dp))
            // The label has its own layer, so its opacity multiplies with the column's. It stays
            // hidden until revealLabel is set, even after the wheel is fully visible.
            Text(
                text = text,
                modifier = Modifier.graphicsLayer { alpha = labelAlpha },
                color = secondaryTextBright,
                fontSize = 9.5.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.35.sp,
            )
        }
    }
}

@Composable
fun BelvaLinContentStateMessage(
    title: String,
    message: String,
    kind: BelvaLinContentStateKind = BelvaLinContentStateKind.INFO,
    modifier: Modifier = Modifier,
) {
    // Only ERROR changes the colours and glyph. EMPTY and INFO render identically here.
    val isError = kind == BelvaLinContentStateKind.ERROR
    val accent = if (isError) danger else accentText
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(BelvaLinShapes.panel)
            .background(cardBackground)
            .border(1.dp, if (isError) danger.copy(alpha = 0.35f) else glassBorderSoft, BelvaLinShapes.panel)
            .padding(22.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(accent.copy(alpha = 0.10f), BelvaLinShapes.card),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = if (isError) "!" else "—",
                color = accent,
                fontSize = 20.sp,
            )
        }
        Spacer(Modifier.width(16.dp))
        // The weight gives the text the width left after the 36 dp badge and the 16 dp gap, so
        // long text wraps instead of overflowing the row.
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = primaryText,
                fontSize = 16.sp,
                fontFamily = FontFamily.SansSerif,
            )
            // A blank message drops both the spacer and the text, leaving the title alone and
            // vertically centred.
            if (message.isNotBlank()) {
                Spacer(Modifier.height(5.dp))
                Text(
                    text = message,
                    color = secondaryTextBright,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
        }
    }
}

/**
 * Matches lowercase substrings, and the error words are checked first so they win. For example,
 * "No sync failed" contains "failed" and gives ERROR even though it starts with "no ". "Not
 * connected" misses "no " but matches "not connected" and gives EMPTY. An empty title gives INFO.
 */
fun belvaLinStateKindForTitle(title: String): BelvaLinContentStateKind {
    val normalized = title.lowercase()
    return when {
        "unavailable" in normalized || "failed" in normalized || "unable" in normalized ->
            BelvaLinContentStateKind.ERROR
        normalized.startsWith("no ") ||
            normalized.startsWith("nothing") ||
            normalized.startsWith("connect") ||
            "not connected" in normalized ||
            "required" in normalized ->
            BelvaLinContentStateKind.EMPTY
        else -> BelvaLinContentStateKind.INFO
    }
}

// Currently applies no effect; the modifier is returned unchanged.
fun Modifier.belvaLinContentSettle(
    key: Any?,
    ready: Boolean,
    durationMillis: Int = 145,
): Modifier = this
