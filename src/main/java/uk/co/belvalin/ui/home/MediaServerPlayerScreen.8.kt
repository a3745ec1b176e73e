package uk.co.belvalin.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

// Focus content of the playback track menu: the audio and subtitle tabs, the scrollable
// option list and the position counter.
@Composable
private fun MediaServerTrackMenuFocusContent(
    modifier: Modifier = Modifier,
    selectedTab: MediaServerPlayerTrackMenuTab,
    audioOptions: List<MediaServerPlayerTrackOption>,
    subtitleOptions: List<MediaServerPlayerTrackOption>,
    selectedIndex: Int,
    onTabSelected: (MediaServerPlayerTrackMenuTab) -> Unit,
    onOptionSelected: (Int, MediaServerPlayerTrackOption) -> Unit
) {
    val options = if (selectedTab == MediaServerPlayerTrackMenuTab.AUDIO) audioOptions else subtitleOptions
    // Clamps the index into the current tab's range, so an index of 9 with 4 options becomes 3 and
    // -1 becomes 0. The empty check comes first because coerceIn(0, -1) throws when the list is
    // empty.
    val safeSelectedIndex = if (options.isEmpty()) 0 else selectedIndex.coerceIn(0, options.lastIndex)
    val listState = rememberLazyListState()

    // The tab is part of the key because both tabs share one list state. Switching tabs re-scrolls
    // even when the index and size are unchanged. Nothing is scrolled when no list is shown.
    LaunchedEffect(safeSelectedIndex, options.size, selectedTab) {
        if (options.isNotEmpty()) {
            listState.scrollToItem(safeSelectedIndex)
        }
    }

    Column(
        modifier = modifier
            .width(430.dp)
            .background(BelvaLinThemedColor(0xF20C1119), RoundedCornerShape(14.dp))
            .border(1.dp, BelvaLinThemedColor(0xFF2C394A), RoundedCornerShape(14.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Playback Tracks", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(5.dp))
        Text(
            text = "← →  Audio / Subtitles     ↑ ↓  Select     OK  Apply     BACK  Close",
            color = BelvaLinThemedColor(0xFF8997A9),
            fontSize = 9.sp
        )
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            MediaServerTrackMenuTabText(
                label = "AUDIO",
                selected = selectedTab == MediaServerPlayerTrackMenuTab.AUDIO,
                onClick = { onTabSelected(MediaServerPlayerTrackMenuTab.AUDIO) }
            )
            Spacer(Modifier.width(20.dp))
            MediaServerTrackMenuTabText(
                label = "SUBTITLES",
                selected = selectedTab == MediaServerPlayerTrackMenuTab.SUBTITLES,
                onClick = { onTabSelected(MediaServerPlayerTrackMenuTab.SUBTITLES) }
            )
        }
        Spacer(Modifier.height(14.dp))
        if (options.isEmpty()) {
            val emptyText = if (selectedTab == MediaServerPlayerTrackMenuTab.AUDIO) {
                "No selectable audio tracks found."
            } else {
                "No subtitle tracks found."
            }
            Text(text = emptyText, color = BelvaLinThemedColor(0xFFAEB9C8), fontSize = 10.sp)
        } else {
            // The list is capped at 240dp and scrolls beyond that, which is why the selected row
            // is scrolled into view above.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
            ) {
                trackOptionItems(options, safeSelectedIndex, onOptionSelected)
            }
            // The counter shows only past 7 options and is 1-based, so index 0 of 12 reads "1 /
            // 12".
            if (options.size > 7) {
                Spacer(Modifier.height(8.dp))
                Text(text = "${safeSelectedIndex + 1} / ${options.size}", color = BelvaLinThemedColor(0xFF758397), fontSize = 9.sp)
            }
        }
    }
}

// Rows of the track option list, with the row at selectedIndex marked as selected.
private fun LazyListScope.trackOptionItems(
    options: List<MediaServerPlayerTrackOption>,
    selectedIndex: Int,
    onOptionSelected: (Int, MediaServerPlayerTrackOption) -> Unit
) {
    // Keys come from option.key, so two options with the same key in one tab would break the lazy
    // list, which requires unique keys.
    items(count = options.size, key = { index -> options[index].key }) { index ->
        val option = options[index]
        // The row reports its own index with the option, so the caller gets both the position and
        // the track.
        MediaServerTrackOptionText(
            title = option.title,
            details = option.details,
            selected = index == selectedIndex,
            onClick = { onOptionSelected(index, option) }
        )
    }
}
