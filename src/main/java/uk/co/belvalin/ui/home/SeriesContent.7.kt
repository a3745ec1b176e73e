package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uk.co.belvalin.data.iptv.XtreamSeason
import uk.co.belvalin.data.iptv.XtreamSeriesDetails

// Moving down prefers the remembered season, then the selected one, then the first in the list.
private fun Modifier.applyDownFocus(
    seasonFocusRequesters: Map<Int, FocusRequester>,
    selectedSeasonNumber: Int,
    seasonNumbers: List<Int>,
    lastFocusedSeason: MutableIntState
): Modifier = focusProperties {
    // If none of the three lookups finds a requester, down is left unset and default focus search
    // applies.
    val requester = seasonFocusRequesters[lastFocusedSeason.intValue]
        ?: seasonFocusRequesters[selectedSeasonNumber]
        ?: seasonNumbers.firstOrNull()?.let { seasonFocusRequesters[it] }
    if (requester != null) {
        down = requester
    }
}

private fun LazyListScope.addSeasonItems(
    details: XtreamSeriesDetails,
    selectedSeason: XtreamSeason?,
    seasonFocusRequesters: Map<Int, FocusRequester>,
    backFocusRequester: FocusRequester,
    lastFocusedSeason: MutableIntState,
    dispatcher: CoroutineScope,
    listState: LazyListState,
    onSeasonSelected: (XtreamSeason) -> Unit
) {
    // Items are keyed by season number, so two seasons with the same number would break the list;
    // each number also needs an entry in seasonFocusRequesters, since getValue throws otherwise.
    itemsIndexed(
        details.seasons,
        key = { _, season -> season.number }
    ) { index, season ->
        SeasonButton(
            season = season,
            selected = selectedSeason?.number == season.number,
            focusRequester = seasonFocusRequesters.getValue(season.number),
            upFocusRequester = backFocusRequester.takeIf { selectedSeason != null },
            onFocused = {
                lastFocusedSeason.intValue = season.number
                dispatcher.launch {
                    // The scroll runs in the supplied scope, so focusing several seasons quickly
                    // starts several animations to the latest index.
                    listState.animateScrollToItem(index)
                }
            },
            onClick = { onSeasonSelected(season) }
        )
    }
}

@Composable
private fun SeriesMetadata(
    details: XtreamSeriesDetails,
    synopsisLines: Int = 2
) {
    // Absent fields are dropped before joining, so no separator is left dangling; for example a
    // date and a rating alone give "date   •   ★ rating".
    val metadata = listOfNotNull(
        details.releaseDate,
        details.episodeRuntime?.let { "$it min episodes" },
        details.rating?.let { "★ $it" }
    ).joinToString("   •   ")

    // When every field is null the joined string is empty and the line and its spacer are skipped.
    if (metadata.isNotBlank()) {
        Text(
            text = metadata,
            color = BelvaLinThemedColor(0xFFB2C2CE),
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(4.dp))
    }

    // A synopsisLines value of zero or less hides the plot entirely.
    if (synopsisLines > 0) {
        // A blank plot is treated the same as a missing one.
        val plot = details.plot?.takeUnless { it.isBlank() }
        if (plot != null) {
            Text(
                text = plot,
                color = BelvaLinThemedColor(0xFFD0D9E0),
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = synopsisLines,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

@Composable
private fun SeasonButton(
    season: XtreamSeason,
    selected: Boolean,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onClick: () -> Unit
) {
    BelvaLinActionButton(
        season.name,
        onClick = onClick,
        modifier = Modifier
            .onFocusChanged { state ->
                if (state.isFocused) {
                    onFocused()
                }
            }
            .focusProperties {
                // Without an up target the button keeps the default up movement.
                if (upFocusRequester != null) {
                    up = upFocusRequester
                }
            },
        selected = selected,
        focusRequester = focusRequester,
        height = 32.dp
    )
}
