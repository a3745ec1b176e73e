package uk.co.belvalin.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.belvalin.data.iptv.BelvaLinChannelGroup
import uk.co.belvalin.data.iptv.BelvaLinFavourites
import uk.co.belvalin.data.iptv.BelvaLinIptvCategoryPreferences
import uk.co.belvalin.data.iptv.XtreamCategory
import uk.co.belvalin.data.iptv.XtreamEpgProgramme
import uk.co.belvalin.data.iptv.XtreamSession
import uk.co.belvalin.data.iptv.XtreamStream

/**
 * These helpers read and write a Boolean state that the channel item uses for its flags.
 */
private fun channelItemLambda216(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun channelItemLambda217(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun channelItemLambda218(state: MutableState<Boolean>) {
    // Sets the shared flag to true; the helper below sets the same flag back to false.
    channelItemLambda217(state, true)
}

private fun channelItemLambda221(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun channelItemLambda222(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Mirrors the focus state into the Boolean state, so the flag goes false when focus leaves and
 * true when it returns.
 */
private fun channelItemLambda223(state: MutableState<Boolean>, focusState: FocusState) {
    channelItemLambda222(state, focusState.isFocused)
}

private fun channelItemLambda229(state: MutableState<Boolean>) {
    channelItemLambda217(state, false)
}

@Composable
private fun LiveTvLoading(text: String) {
    BelvaLinLoadingState(text)
}

// Matches every whitespace-separated term against the name and EPG id; exact name matches
// come first, then names starting with the query, then the rest by lower-cased name.
private fun searchLiveTvCatalogue(catalogue: List<XtreamStream>, query: String): List<XtreamStream> {
    // Lower-cases with the device locale, so matching follows that locale's case rules. A query of
    // only whitespace yields no tokens, and the early return gives an empty list rather than the
    // whole catalogue.
    val tokens = query.trim().lowercase(Locale.getDefault()).split(Regex("""\s+""")).filter(String::isNotBlank)
    if (tokens.isEmpty()) return emptyList()
    // sortedWith is stable, so streams with equal rank and equal lower-cased name keep their
    // catalogue order.
    return catalogue.asSequence().filter { stream ->
        val searchable = "${stream.name} ${stream.epgChannelId.orEmpty()}".lowercase(Locale.getDefault())
        // Every token must appear somewhere in the name or EPG id, in any order. For "bbc one"
        // both "bbc" and "one" must occur, so "BBC One HD" matches but "BBC Two" does not.
        tokens.all(searchable::contains)
    }.sortedWith(
        compareBy<XtreamStream> { stream ->
            val name = stream.name.lowercase(Locale.getDefault())
            when {
                // Ranking uses the whole query lower-cased but not trimmed, while filtering uses
                // trimmed tokens. A query with a trailing space therefore passes the filter but
                // never ranks 0 or 1.
                name == query.lowercase(Locale.getDefault()) -> 0
                name.startsWith(query.lowercase(Locale.getDefault())) -> 1
                else -> 2
            }
        }.thenBy { it.name.lowercase(Locale.getDefault()) }
    ).toList()
}

@Composable
private fun LiveTvError(message: String) {
    BelvaLinContentStateMessage(
        title = "Live TV unavailable",
        message = message,
        kind = if (message.startsWith("Connect", ignoreCase = true)) BelvaLinContentStateKind.INFO else BelvaLinContentStateKind.ERROR
    )
}

private fun formatProgrammeTime(epochSeconds: Long): String {
    // Any formatting failure shows the "--:--" placeholder instead of throwing into the UI.
    return try {
        // The input is seconds, so it is scaled to milliseconds for Date. For example, 3600
        // becomes 3_600_000 ms and is shown in the device time zone. A new formatter is built on
        // each call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1_000L))
    } catch (e: Exception) {
        "--:--"
    }
}

private fun liveTvContentLambda2(state: State<XtreamStream?>): XtreamStream? {
    return state.value
}

/**
 * Each of these setters only replaces the state's value. Assigning a list or map equal to the
 * current one does not trigger recomposition under the default structural equality policy.
 */
private fun liveTvContentLambda10(
    state: MutableState<BelvaLinIptvCategoryPreferences?>,
    preferences: BelvaLinIptvCategoryPreferences?
) {
    state.value = preferences
    return Unit
}

private fun liveTvContentLambda16(state: MutableState<List<BelvaLinChannelGroup>>, list: List<BelvaLinChannelGroup>) {
    state.value = list
}

private fun liveTvContentLambda22(state: MutableState<XtreamStream>, stream: XtreamStream) {
    state.value = stream
}

private fun liveTvContentLambda25(state: MutableState<String>, value: String) {
    state.value = value
}

private fun liveTvContentLambda31(state: MutableState<List<XtreamStream>>, list: List<XtreamStream>) {
    state.value = list
    return Unit
}

private fun liveTvContentLambda34(state: MutableState<BelvaLinFavourites>, favourites: BelvaLinFavourites) {
    state.value = favourites
}

private fun liveTvContentLambda40(state: MutableState<String>, value: String) {
    state.value = value
}

private fun liveTvContentLambda43(state: MutableState<List<XtreamCategory>>, list: List<XtreamCategory>) {
    state.value = list
}

private fun liveTvContentLambda49(state: MutableState<String>, value: String) {
    state.value = value
}

private fun liveTvContentLambda52(state: MutableState<XtreamCategory>, category: XtreamCategory) {
    state.value = category
}

private fun liveTvContentLambda55(state: MutableState<List<XtreamStream>>, list: List<XtreamStream>) {
    state.value = list
    return Unit
}

private fun liveTvContentLambda67(state: MutableState<String>, value: String) {
    state.value = value
}

private fun liveTvContentLambda70(state: MutableState<String>, value: String) {
    state.value = value
}

private fun liveTvContentLambda73(state: MutableState<List<XtreamStream>>, list: List<XtreamStream>) {
    state.value = list
    return Unit
}

private fun liveTvContentLambda79(state: MutableState<String>, value: String) {
    state.value = value
}

private fun liveTvContentLambda82(state: MutableState<XtreamStream>, stream: XtreamStream) {
    state.value = stream
}

private fun liveTvContentLambda85(
    state: MutableState<Map<String, List<XtreamEpgProgramme>>>,
    map: Map<String, List<XtreamEpgProgramme>>
) {
    state.value = map
    return Unit
}

/**
 * Uses the primitive long state so updating the time does not box the value.
 */
private fun liveTvContentLambda91(state: MutableLongState, value: Long) {
    state.longValue = value
    return Unit
}

// Recomposition entry points that re-run the composables with the same arguments.
@Composable
private fun CategoryItemLambda214(
    category: XtreamCategory,
    isSelected: Boolean,
    isCompact: Boolean,
    focusRequester: FocusRequester,
    isLeftEdge: Boolean,
    onFocused: Function0<Unit>,
    onClick: Function0<Unit>,
    contextActions: List<BelvaLinContextAction>
) {
    CategoryItem(category, isSelected, isCompact, focusRequester, isLeftEdge, onFocused, onClick, contextActions)
}

/**
 * The arguments are passed in the order ChannelItem declares, so index comes first and
 * contextActions last.
 */
@Composable
private fun ChannelItemLambda231(
    index: Int,
    stream: XtreamStream,
    isPlaying: Boolean,
    isEven: Boolean,
    programmeProgress: String,
    focusRequester: FocusRequester,
    onFocused: Function0<Unit>,
    onClick: Function0<Unit>,
    contextActions: List<BelvaLinContextAction>
) {
    ChannelItem(index, stream, isPlaying, isEven, programmeProgress, focusRequester, onFocused, onClick, contextActions)
}

/**
 * These wrappers all forward the same eight arguments unchanged, so a change to LiveTvContent's
 * parameter order must be made in each of them.
 */
@Composable
private fun LiveTvContentLambda124(
    session: XtreamSession,
    authToken: String,
    isWide: Boolean,
    selectedStream: XtreamStream,
    isFullscreen: Boolean,
    controller: LiveTvPlayerController,
    onError: Function2<String, Throwable, Unit>,
    onReady: Function1<String, Unit>
) {
    LiveTvContent(session, authToken, isWide, selectedStream, isFullscreen, controller, onError, onReady)
}

@Composable
private fun LiveTvContentLambda126Lambda125(
    session: XtreamSession,
    authToken: String,
    isWide: Boolean,
    selectedStream: XtreamStream,
    isFullscreen: Boolean,
    controller: LiveTvPlayerController,
    onError: Function2<String, Throwable, Unit>,
    onReady: Function1<String, Unit>
) {
    LiveTvContent(session, authToken, isWide, selectedStream, isFullscreen, controller, onError, onReady)
}

@Composable
private fun LiveTvContentLambda127(
    session: XtreamSession,
    authToken: String,
    isWide: Boolean,
    selectedStream: XtreamStream,
    isFullscreen: Boolean,
    controller: LiveTvPlayerController,
    onError: Function2<String, Throwable, Unit>,
    onReady: Function1<String, Unit>
) {
    LiveTvContent(session, authToken, isWide, selectedStream, isFullscreen, controller, onError, onReady)
}

@Composable
private fun LiveTvContentLambda201(
    session: XtreamSession,
    authToken: String,
    isWide: Boolean,
    selectedStream: XtreamStream,
    isFullscreen: Boolean,
    controller: LiveTvPlayerController,
    onError: Function2<String, Throwable, Unit>,
    onReady: Function1<String, Unit>
) {
    LiveTvContent(session, authToken, isWide, selectedStream, isFullscreen, controller, onError, onReady)
}

@Composable
private fun LiveTvErrorLambda239(message: String) {
    LiveTvError(message)
}

@Composable
private fun LiveTvLoadingLambda232(text: String) {
    LiveTvLoading(text)
}

@Composable
private fun ProgrammeInformationLambda205(
    title: String,
    nowProgramme: XtreamEpgProgramme,
    nextProgramme: XtreamEpgProgramme,
    nowMillis: Long
) {
    ProgrammeInformation(title, nowProgramme, nextProgramme, nowMillis)
}
