/*
 * Click handler that marks one season as selected by storing its id in shared state.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import uk.co.belvalin.data.iptv.MediaServerSeason

internal class MediaServerSeasonSelectAction(
    private val season: MediaServerSeason,
    private val selectedSeasonId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedSeasonId.value = season.id
    }
}
