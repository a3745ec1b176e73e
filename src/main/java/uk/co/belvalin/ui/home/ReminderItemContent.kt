/*
 * Draws one reminder row of a lazy list as a full-width button showing the title, channel and
 * start time. Clicking it stores that reminder in the shared details state. A row whose id matches
 * the first entry's id gets the first FocusRequester, so initial focus can target it.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.text.format.DateUtils

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import uk.co.belvalin.data.iptv.BelvaLinProgrammeReminder

internal class ReminderItemContent(
    private val items: List<BelvaLinProgrammeReminder>,
    private val context: Context,
    private val entries: List<BelvaLinProgrammeReminder>,
    private val first: FocusRequester,
    private val details: MutableState<BelvaLinProgrammeReminder?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val reminder = items[index]
        // Epoch seconds are scaled to milliseconds for DateUtils, so 1,700,000,000 s becomes
        // 1,700,000,000,000 ms.
        val time = DateUtils.formatDateTime(
            context,
            reminder.startEpochSeconds * 1000L,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
        )
        BelvaLinActionButton(
            text = reminder.title,
            onClick = { details.value = reminder },
            modifier = Modifier.fillMaxWidth(),
            focusRequester = if (reminder.id == entries.first().id) first else null,
            height = 52.dp,
            testTag = "reminder:${reminder.id}",
            supportingText = "${reminder.channelName} · $time",
        )
    }
}
