/*
 * Immutable value pairing a MediaServerHubDestination with title, subtitle and symbol strings;
 * data-class equality compares all four.
 */
package uk.co.belvalin.ui.home

internal data class MediaServerHubOption(
    val destination: MediaServerHubDestination,
    val title: String,
    val subtitle: String,
    val symbol: String,
)
