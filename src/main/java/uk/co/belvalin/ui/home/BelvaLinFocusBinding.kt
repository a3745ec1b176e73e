/*
 * Pairs a focus region state with a string key.
 */
package uk.co.belvalin.ui.home

internal data class BelvaLinFocusBinding(
    val region: BelvaLinFocusRegionState,
    val key: String,
)
