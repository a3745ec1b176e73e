/*
 * Supplies deployment branding to Compose and derives display values from it: a parsed accent
 * colour and an uppercase wordmark.
 */
package uk.co.belvalin.ui.home

import android.graphics.Color as AndroidColor
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import java.util.Locale
import uk.co.belvalin.deployment.BelvaLinBranding

/**
 * Without a provider, composables read a default BelvaLinBranding().
 */
val LocalBelvaLinBranding = staticCompositionLocalOf { BelvaLinBranding() }

/**
 * Any accentHex that Android's colour parser rejects yields the fallback instead of throwing.
 */
fun BelvaLinBranding.accentColor(fallback: Color = Color(0xFFD1D2D5)): Color =
    runCatching { Color(AndroidColor.parseColor(accentHex.trim())) }
        .getOrElse { fallback }

/**
 * A blank name falls back to the default wordmark, e.g. "  " gives "BELVALIN".
 */
fun BelvaLinBranding.wordmark(): String = appName
    .trim()
    .ifBlank { "BelvaLin" }
    .uppercase(Locale.ROOT)
