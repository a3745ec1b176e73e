package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgProgramme

/**
 * Programme and preview are optional; loadProgramme is a suspend lambda, so callers must invoke it
 * from a coroutine and handle a null result.
 */
data class BelvaLinHomeTelevision(
    val channelName: String,
    val logoUrl: String? = null,
    val preview: BelvaLinHomeLivePreview? = null,
    val loadProgramme: (suspend () -> XtreamEpgProgramme?)? = null,
)
