package uk.co.belvalin.ui.home

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import uk.co.belvalin.deployment.BelvaLinFeatures

/**
 * Deployment feature gates. Falls back to the default [BelvaLinFeatures]
 * when no value is provided.
 */
val LocalBelvaLinFeatures: ProvidableCompositionLocal<BelvaLinFeatures> = staticCompositionLocalOf { BelvaLinFeatures() }
