/*
 * Builds the per-index row renderer for a lazy list of recordings, turning each one into a
 * full-width button whose click stores it in the shared selection state. The supporting line joins
 * channel, start time, a readable state and short file size. Only the row whose id matches the
 * controller's first entry gets the supplied focus requester.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import uk.co.belvalin.recordings.BelvaLinRecording

internal fun belvaLinRecordingItemContent(
    items: List<BelvaLinRecording>,
    context: Context,
    controller: BelvaLinTvLibraryController,
    first: FocusRequester,
    selected: MutableState<BelvaLinRecording?>,
): @Composable LazyItemScope.(Int) -> Unit {
    return { index ->
        val recording = items[index]
        // Any state other than the three listed, including unknown strings, falls through to the
        // failure label.
        val state = when (recording.state) {
            "saved" -> "Saved"
            "partial" -> "Partial recording"
            "recording" -> if (recording.bytes == 0L) "Starting…" else "● Recording"
            else -> "Could not record"
        }
        // Seconds become the milliseconds DateUtils expects, e.g. 1_700_000_000 gives
        // 1_700_000_000_000.
        val started = DateUtils.formatDateTime(
            context,
            recording.startedSeconds * 1000L,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
        )
        BelvaLinActionButton(
            recording.title,
            remember(recording) {
                { selected.value = recording }
            },
            Modifier.fillMaxWidth(),
            height = 64.dp,
            supportingText = "${recording.channelName} · $started · $state · ${Formatter.formatShortFileSize(context, recording.bytes)}",
            focusRequester = if (recording.id == controller.entries.first().id) first else null,
            testTag = "recording:${recording.id}",
        )
    }
}
