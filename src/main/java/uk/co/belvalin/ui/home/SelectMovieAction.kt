/*
 * Click handler that stores its movie as the selected movie in shared Compose state.
 */
package uk.co.belvalin.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import uk.co.belvalin.data.iptv.XtreamMovie

internal class SelectMovieAction(
    private val movieItem: XtreamMovie,
    private val selectedMovieDelegate: MutableState<XtreamMovie?>
) : () -> Unit {
    override fun invoke() {
        var selectedMovie by selectedMovieDelegate
        selectedMovie = movieItem
    }
}
