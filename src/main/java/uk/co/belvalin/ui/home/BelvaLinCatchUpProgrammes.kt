/*
 * Filters a fetched programme list down to the entries this stream can catch up, newest first.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.iptv.canCatchUp

/**
 * A failed fetch passes through unchanged; among entries sharing start second and title, only the
 * first survives.
 */
internal fun catchUpProgrammes(
    fetched: Result<List<XtreamEpgProgramme>>,
    stream: XtreamStream
): Result<List<XtreamEpgProgramme>> =
    fetched.map { programmes ->
        programmes
            .filter { stream.canCatchUp(it) }
            .distinctBy { it.startEpochSeconds to it.title }
            .sortedByDescending { it.startEpochSeconds }
    }
