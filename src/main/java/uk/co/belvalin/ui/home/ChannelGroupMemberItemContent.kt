/*
 * Draws one row of a channel group's member list. The stream id at the given index becomes a
 * full-width button labelled with its known name or a fallback. Its click action is a
 * MemberMenuSelection built from that id and the shared memberMenu state. The three MutableState
 * holders come from the caller, and reading streamNames.value and busy.value in composition means
 * a new name map or busy flag written elsewhere recomposes the rows that read them.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Per-index item content lambda that LazyColumn invokes for each visible
 * row. Renders a channel member row as a button that opens its member menu.
 */
internal class ChannelGroupMemberItemContent(
    private val items: List<String>,
    private val streamNames: MutableState<Map<String, String>>,
    private val memberMenu: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    @Suppress("ktlint:standard:no-unit-return")
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ): Unit =
        run {
            // Index must lie within items; LazyColumn passes indices below the count it was given.
            val streamId = items[index]
            // A stream with no known name still gets a label, e.g. "Channel 42" for id 42.
            val name = streamNames.value[streamId] ?: "Channel $streamId"
            // Keying remember on streamId rebuilds the click action only when the row shows
            // another stream; disabled while busy.
            BelvaLinActionButton(
                text = name,
                onClick = remember(streamId) { MemberMenuSelection(streamId, memberMenu) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                testTag = "member:$streamId",
            )
        }
}
