package uk.co.belvalin.ui.home

import androidx.compose.runtime.staticCompositionLocalOf
import uk.co.belvalin.deployment.BelvaLinRestrictions

/** Supplies the effective deployment restrictions to the Home surface. */
internal val LocalBelvaLinRestrictions = staticCompositionLocalOf { BelvaLinRestrictions() }
