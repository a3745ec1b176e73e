/*
 * Draws one tonight pick as a poster card with a short reason line under it. The title, poster,
 * minutes, episode flag and watchlist entry all come from the pick's first option, while the
 * version count, the key and the reason come from the pick itself. The card's click and its open
 * context action both call the same onClick, so choosing a version or opening details is left to
 * the caller.
 */
package uk.co.belvalin.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import uk.co.belvalin.data.iptv.BelvaLinTonightPick

@Suppress("FunctionName")
@Composable
internal fun BelvaLinTonightPickCard(
    pick: BelvaLinTonightPick,
    watchlist: BelvaLinWatchlistController,
    onClick: () -> Unit,
) {
    run {
        // first() throws on an empty list, so every pick needs at least one option; the first one
        // supplies the title, poster and episode flag.
        val option = pick.options.first()
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Episode options get two title lines and everything else one; the card is keyed by
            // pick.key, so its identity does not depend on which option comes first.
            BelvaLinPosterCard(
                title = option.title,
                imageUrl = option.item.imageUrl,
                onClick = onClick,
                subtitle = buildString {
                    // Gives e.g. "45 min · 3 versions" when several options exist, otherwise "45
                    // min · " followed by the source name.
                    append("${option.minutes} min · ")
                    // With a single option the subtitle names the source of the same entry the
                    // watchlist action is built from, so both describe the first option.
                    append(if (pick.options.size > 1) "${pick.options.size} versions" else option.item.pick.candidate.entry.sourceName)
                },
                titleMaxLines = if (option.isEpisode) 2 else 1,
                key = pick.key,
                actions = buildList {
                    // The open action is always listed first; its label prefers the version
                    // chooser, then the first-episode case, then details.
                    add(
                        BelvaLinContextAction(
                            "open",
                            label = if (pick.options.size > 1) {
                                "Choose version"
                            } else if (option.episode != null) {
                                "Play first episode"
                            } else {
                                "Open details"
                            },
                            onClick = onClick,
                        )
                    )
                    // The watchlist entry is added only when the controller returns an action for
                    // this entry.
                    watchlist.action(option.item.pick.candidate.entry)?.let(::add)
                },
            )
            Spacer(Modifier.height(4.dp))
            // The reason line is capped at two lines and ends in an ellipsis when longer, so a
            // long reason cannot grow the card further.
            Text(
                text = buildString {
                    // The prefix appears only for episode options, so the reason is shown alone
                    // for everything else.
                    if (option.isEpisode) append("First available episode · ")
                    append(pick.reason)
                },
                color = secondaryText,
                fontSize = 10.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
