/*
 * Focus-properties callback that points up-navigation at the given requester, and leaves the up
 * target unchanged when it is null.
 */
package uk.co.belvalin.ui.home

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

internal class EpisodeListFocusUp(
    private val upFocusRequester: FocusRequester?,
) : (FocusProperties) -> Unit {
    override fun invoke(it: FocusProperties) {
        upFocusRequester?.let { requester -> it.up = requester }
    }
}
