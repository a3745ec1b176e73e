/*
 * Renders one catch-up row in a lazy list as a button showing the programme title over its date
 * and time range. Clicking the row writes the programme into the shared details state. The row
 * equal to the first programme of the current result also takes the shared focus requester.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.text.format.DateUtils
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

class CatchUpItem(
    private val items: List<XtreamEpgProgramme>,
    private val context: Context,
    private val first: FocusRequester,
    private val resultState: State<Result<List<XtreamEpgProgramme>>?>,
    private val details: MutableState<XtreamEpgProgramme?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val programme = items[index]
        // The epoch seconds are multiplied by 1000 because formatDateRange takes milliseconds, so
        // 1700000000 becomes 1700000000000.
        val date = DateUtils.formatDateRange(
            context,
            programme.startEpochSeconds * 1000,
            programme.endEpochSeconds * 1000,
            DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
        )
        BelvaLinActionButton(
            text = programme.title,
            supportingText = date,
            onClick = { updateCatchUpDetails(details, programme) },
            modifier = Modifier.fillMaxWidth(),
            focusRequester = first.takeIf {
                // A null result, a failure or an empty list leaves every row without the
                // requester.
                programme == catchUpResult(resultState)?.getOrNull()?.firstOrNull()
            },
            height = 52.dp,
            testTag = "archive:${programme.startEpochSeconds}:${programme.title}",
        )
    }

}
