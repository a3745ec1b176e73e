/*
 * Drives a three-level football browser: a grid of leagues, a league's fixtures filtered by day,
 * and the IPTV channels whose guide lists one fixture. The level shown follows two state values,
 * league and fixture. Choosing an item sets the next level, and each back handler clears one
 * level. Leagues and fixtures load once per screen through produceState from
 * SportsFixtureRepository. Channel matching runs through SportsChannelResolver, whose progress and
 * final result both feed one state value. When the user backs out of a fixture, its id is
 * remembered so that fixture's row takes focus again in the list.
 */
package uk.co.belvalin.ui.home

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream
import uk.co.belvalin.data.sports.SportsChannelResolver
import uk.co.belvalin.data.sports.SportsFixtureRepository

/**
 * Football: the leagues, then a league's fixtures, then the live channels matched to one fixture;
 * choosing a channel hands it to [onPlayChannel] with the other matched channels.
 */
@Composable
internal fun BelvaLinSportsScreen(
    session: XtreamSession,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
) {
    var league by remember { mutableStateOf<SportsFixtureRepository.SportsLeague?>(null) }
    var fixture by remember { mutableStateOf<SportsFixtureRepository.SportsFixture?>(null) }
    // The fixture whose channels were last open, so its row takes focus again on the way back.
    var restoreFocusId by remember { mutableStateOf<String?>(null) }
    // Local copies let the when branches below smart-cast. Delegated state properties cannot be
    // smart-cast.
    val currentLeague = league
    val currentFixture = fixture
    Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 32.dp).testTag("sports-screen")) {
        // The fixture level shows only when a league is also set. With no league, the league grid
        // shows whatever fixture holds.
        when {
            currentLeague != null && currentFixture != null -> {
                // Back from the channels records the fixture id before clearing the fixture, so
                // the fixture list can refocus that row.
                val back = {
                    restoreFocusId = currentFixture.id
                    fixture = null
                }
                BackHandler(onBack = back)
                BelvaLinFocusRegion("sports:fixture:${currentFixture.id}") {
                    SportsFixtureMatches(session, currentLeague, currentFixture, back, onPlayChannel)
                }
            }
            currentLeague != null -> {
                // Back from a league clears the pending focus id, so it cannot carry over into the
                // next league opened.
                val back = {
                    restoreFocusId = null
                    league = null
                }
                BackHandler(onBack = back)
                BelvaLinFocusRegion("sports:league:${currentLeague.id}") {
                    SportsLeagueFixtures(
                        league = currentLeague,
                        restoreFocusId = restoreFocusId,
                        onFixtureFocusRestored = { restoreFocusId = null },
                        onBack = back,
                    ) { fixture = it }
                }
            }
            else -> BelvaLinFocusRegion("sports:leagues") {
                SportsLeagues { league = it }
            }
        }
    }
}

@Composable
private fun SportsLeagues(onLeagueSelected: (SportsFixtureRepository.SportsLeague) -> Unit) {
    val context = LocalContext.current
    // The initial null marks loading. Any later value is a Result, whose failure becomes the
    // unavailable message below.
    val snapshot by produceState<Result<SportsFixtureRepository.LeagueSnapshot>?>(null) {
        value = SportsFixtureRepository.loadEuropeanLeagues(context)
    }
    BelvaLinPageIntro("Football", "Choose a league to see its fixtures and the channels showing them.")
    Spacer(Modifier.height(14.dp))
    val leagues = snapshot?.getOrNull()?.leagues
    when {
        // Loading is checked first. A failed Result leaves leagues null and shows the unavailable
        // intro.
        snapshot == null -> BelvaLinDeferredSectionLoading("Loading leagues…")
        leagues == null -> BelvaLinPageIntro("Leagues unavailable", "The football service could not be reached.")
        else -> {
            val content = remember(leagues, onLeagueSelected) { LeagueItemContent(leagues, onLeagueSelected) }
            // Adaptive 130dp columns match the 130dp poster width of SportsLeagueCard, so as many
            // cards fit per row as the width allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(130.dp),
                modifier = Modifier.fillMaxWidth().testTag("sports-leagues"),
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(leagues.size, key = { leagues[it].id }) { index -> content(this, index) }
            }
        }
    }
}

@Composable
private fun SportsLeagueFixtures(
    league: SportsFixtureRepository.SportsLeague,
    restoreFocusId: String?,
    onFixtureFocusRestored: () -> Unit,
    onBack: () -> Unit,
    onFixtureSelected: (SportsFixtureRepository.SportsFixture) -> Unit,
) {
    val context = LocalContext.current
    // Saveable, so the chosen day filter survives configuration changes. It starts on Today.
    var filter by rememberSaveable { mutableStateOf(SportsFixtureFilter.TODAY) }
    // Keyed on the league, so opening another league reloads its fixtures.
    val snapshot by produceState<Result<SportsFixtureRepository.FixtureSnapshot>?>(null, league) {
        value = SportsFixtureRepository.loadLeagueFixtures(context, league)
    }
    BelvaLinSubpageHeader("Leagues", league.name, league.country, onBack)
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SportsFixtureFilter.entries.forEach { candidate ->
            BelvaLinActionButton(
                text = candidate.label,
                onClick = { filter = candidate },
                selected = candidate == filter,
                height = 30.dp,
            )
        }
    }
    Spacer(Modifier.height(10.dp))
    val loaded = snapshot?.getOrNull()
    // The stale-cache notice appears above the list when the repository fell back to earlier
    // fixtures.
    if (loaded?.usingStaleCache == true) {
        Text(
            "Fixtures could not be refreshed. Showing the last fixtures loaded.",
            color = secondaryTextBright,
            fontSize = 11.sp,
            maxLines = 2,
        )
        Spacer(Modifier.height(6.dp))
    }
    val today = LocalDate.now()
    // Filtering runs on every composition against the current local date, and a failed load
    // becomes an empty list. The branches below check loading and failure before emptiness, so
    // only a loaded snapshot can show No fixtures.
    val fixtures = loaded?.fixtures.orEmpty().filter { filter.includes(it, today) }
    when {
        snapshot == null -> BelvaLinDeferredSectionLoading("Loading fixtures…")
        loaded == null -> BelvaLinPageIntro("Fixtures unavailable", "The football service could not be reached.")
        fixtures.isEmpty() -> BelvaLinPageIntro("No fixtures", "Nothing is scheduled ${filter.label.lowercase()} in ${league.name}.")
        else -> {
            // Rebuilt when the filtered fixtures, the pending focus id or the callbacks change.
            val content = remember(fixtures, restoreFocusId, onFixtureFocusRestored, onFixtureSelected) {
                LeagueFixturesItemContent(fixtures, restoreFocusId, onFixtureFocusRestored, onFixtureSelected)
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().testTag("sports-fixtures"),
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(fixtures.size, key = { fixtures[it].id }) { index -> with(content) { invoke(index) } }
            }
        }
    }
}

@Composable
private fun SportsFixtureMatches(
    session: XtreamSession,
    league: SportsFixtureRepository.SportsLeague,
    fixture: SportsFixtureRepository.SportsFixture,
    onBack: () -> Unit,
    onPlayChannel: (XtreamStream, List<XtreamStream>) -> Unit,
) {
    val context = LocalContext.current
    // State and failure flag are keyed on the fixture id, so a different fixture starts empty and
    // not failed.
    val resolutionState = remember(fixture.id) { mutableStateOf<SportsChannelResolver.Resolution?>(null) }
    var failed by remember(fixture.id) { mutableStateOf(false) }
    LaunchedEffect(fixture.id) {
        // Partial results are shown as each pass finds them; the final result replaces them.
        SportsChannelResolver.resolve(context, session, fixture, onProgress = { fixtureResolutionSync(it, resolutionState) })
            .onSuccess { fixtureResolutionSync(it, resolutionState) }
            .onFailure { failed = true }
    }
    BelvaLinSubpageHeader(league.name, fixture.displayName, fixture.kickoffLabel(), onBack)
    Spacer(Modifier.height(14.dp))
    val resolution = resolutionState.value
    val matches = resolution?.matches.orEmpty()
    // Matches found so far are shown before anything else, even while scanning or after a failure.
    // The failure message appears only when nothing matched.
    when {
        matches.isNotEmpty() -> {
            val content = remember(matches, onPlayChannel) {
                // The second argument is every matched stream, so playback receives the other
                // channels alongside the one chosen.
                FocusMatchesItemContent(matches, onPlayChannel, matches.map { it.stream })
            }
            LazyColumn(
                modifier = Modifier.fillMaxWidth().testTag("sports-channels"),
                contentPadding = PaddingValues(5.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(matches.size, key = { matches[it].stream.id }) { index -> with(content) { invoke(index) } }
            }
        }
        failed -> BelvaLinPageIntro("Channels unavailable", "Your IPTV channels could not be checked for this match.")
        // The loader stays up until the resolver reports the COMPLETE stage, including while
        // partial results are still empty.
        resolution == null || resolution.scanStage != SportsChannelResolver.ScanStage.COMPLETE ->
            BelvaLinDeferredSectionLoading("Finding channels showing this match…")
        resolution.availability == SportsChannelResolver.Availability.OUTSIDE_GUIDE_WINDOW -> BelvaLinPageIntro(
            "Too early to tell",
            "Channels are matched from the TV guide from a day before kick-off.",
        )
        else -> BelvaLinPageIntro("No channels found", "None of your channels lists this match in its guide.")
    }
}

/** Today and Tomorrow keep the fixtures kicking off on that local day; Upcoming keeps them all. */
private fun SportsFixtureFilter.includes(fixture: SportsFixtureRepository.SportsFixture, today: LocalDate): Boolean {
    // Kickoff milliseconds are turned into a date in the device's time zone. In a zone one hour
    // ahead of UTC, a 23:30 UTC kickoff falls at 00:30 the next day and counts as Tomorrow.
    val day = Instant.ofEpochMilli(fixture.kickoffUtcMillis).atZone(ZoneId.systemDefault()).toLocalDate()
    return when (this) {
        SportsFixtureFilter.TODAY -> day == today
        SportsFixtureFilter.TOMORROW -> day == today.plusDays(1)
        SportsFixtureFilter.UPCOMING -> true
    }
}

private fun SportsFixtureRepository.SportsFixture.kickoffLabel(): String =
    if (statusState == "in") {
        listOf(competition, statusText.ifBlank { "Live" }).joinToString(" · ")
    } else {
        "$competition · ${SimpleDateFormat("EEE d MMM, HH:mm", Locale.getDefault()).format(Date(kickoffUtcMillis))}"
    }

@Composable
internal fun SportsLeagueCard(
    league: SportsFixtureRepository.SportsLeague,
    onOpenLeague: () -> Unit,
) {
    // League cards are square posters with the country as badge and no caption. Both press and
    // long press open the league.
    BelvaLinPoster(
        title = league.name,
        aspectRatio = 1f,
        imageUrl = league.logoUrl,
        badge = league.country,
        imageWidth = 130.dp,
        caption = null,
        onClick = onOpenLeague,
        onLongClick = onOpenLeague,
    )
}

@Composable
internal fun SportsFixtureRow(
    fixture: SportsFixtureRepository.SportsFixture,
    restoreFocus: Boolean,
    onFocusRestored: () -> Unit,
    onClick: () -> Unit,
) {
    // Remembered for the row's life and attached to its content row, so the row can take focus
    // back on return.
    val focusRequester = remember { FocusRequester() }
    // The effect reruns whenever restoreFocus changes. It does nothing when restoreFocus is false.
    LaunchedEffect(restoreFocus) {
        if (restoreFocus) {
            // Cleared once taken, so a later recomposition does not pull focus back here.
            runCatching { focusRequester.requestFocus() }
            onFocusRestored()
        }
    }
    BelvaLinContentRow(
        title = fixture.displayName,
        metadata = fixture.kickoffLabel(),
        actionLabel = "Channels",
        icon = Icons.Filled.SportsSoccer,
        onClick = onClick,
        modifier = Modifier.focusRequester(focusRequester),
    )
}

@Composable
internal fun SportsMatchedChannelRow(
    match: SportsChannelResolver.ChannelMatch,
    onClick: () -> Unit,
) {
    // One formatter for the row's life, in the default locale and time zone.
    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val programme = match.programme
    BelvaLinContentRow(
        title = match.stream.name,
        metadata = "${programme.title} · ${format.format(Date(programme.startEpochSeconds * 1000L))}–" +
            format.format(Date(programme.endEpochSeconds * 1000L)),
        actionLabel = "Watch",
        icon = Icons.Outlined.LiveTv,
        onClick = onClick,
    )
}
