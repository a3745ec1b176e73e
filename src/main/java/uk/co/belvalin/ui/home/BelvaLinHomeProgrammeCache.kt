/*
 * Caches, per channel id, the programme airing now, keeping at most six channels with the least
 * recently read one evicted first.
 */
package uk.co.belvalin.ui.home

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

internal class BelvaLinHomeProgrammeCache(
    private val now: () -> Long = { System.currentTimeMillis() / 1_000L },
) {
    private val entries = LinkedHashMap<String, Entry>(6, 0.75f, true)

    suspend fun load(
        channelId: String,
        loader: suspend () -> List<XtreamEpgProgramme>,
    ): XtreamEpgProgramme? {
        val current = now()
        // An access-ordered map makes this read mark the channel as recently used.
        entries[channelId]?.takeIf { current < it.expires }?.let { return it.programme }
        val programme = loader().firstOrNull {
            it.startEpochSeconds <= current && it.endEpochSeconds > current
        }
        // If the caller was cancelled while loading, nothing is cached.
        coroutineContext.ensureActive()
        // With no current programme the entry expires after 60 s; otherwise it expires at the
        // sooner of 300 s or the programme end, e.g. now 1000, end 1120, gives 1120.
        entries[channelId] = Entry(
            programme,
            if (programme == null) current + 60L else minOf(current + 300L, programme.endEpochSeconds),
        )
        // The first key is the least recently accessed.
        if (entries.size > 6) entries.remove(entries.keys.first())
        return programme
    }

    private data class Entry(val programme: XtreamEpgProgramme?, val expires: Long)
}
