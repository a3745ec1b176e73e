/*
 * Holds one unified search row: its candidate, display text, optional image and watchlist entry,
 * and the open action.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.BelvaLinSearchCandidate
import uk.co.belvalin.data.iptv.BelvaLinWatchlistEntry

internal data class BelvaLinUnifiedResult(
    val candidate: BelvaLinSearchCandidate,
    val subtitle: String,
    val imageUrl: String?,
    val watchlistEntry: BelvaLinWatchlistEntry?,
    val onOpen: () -> Unit,
    val imageFit: Boolean = false,
)
