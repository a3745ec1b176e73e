/*
 * Groups the library state (recordings, ready flag, optional error, recording and playing flags)
 * with callbacks to record, catch up, play, delete, stop, close playback, open the library and
 * retry; it holds no logic itself.
 */
package uk.co.belvalin.ui.home

import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.recordings.BelvaLinRecording

class BelvaLinTvLibraryController(
    val entries: List<BelvaLinRecording>,
    val ready: Boolean,
    val error: String?,
    val recording: Boolean,
    val playing: Boolean,
    val record: (XtreamStream, XtreamEpgProgramme?) -> Unit,
    val catchUp: (XtreamStream) -> Unit,
    val playCatchUp: (XtreamStream, XtreamEpgProgramme) -> Unit,
    val playRecording: (BelvaLinRecording) -> Unit,
    val delete: (BelvaLinRecording, Boolean) -> Unit,
    val stop: () -> Unit,
    val closePlayback: () -> Unit,
    val openLibrary: () -> Unit,
    val retry: () -> Unit,
)
