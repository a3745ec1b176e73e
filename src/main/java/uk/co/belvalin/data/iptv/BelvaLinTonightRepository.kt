/*
 * Builds a stream of "tonight" results: it loads the discovery catalogue, offers server movies
 * with a usable run time at once, then looks up metadata for a rotated, interleaved set of
 * catalogue items and adds each one whose lookup reports a duration. A result is sent after the
 * first list, after every lookup, and once more at the end with checking false. Concurrent lookups
 * share the option list and the checked counter and change them only under a mutex. The revision
 * picks a different page of candidates on each request.
 */
package uk.co.belvalin.data.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

object BelvaLinTonightRepository {
    /**
     * The work runs on Dispatchers.IO each time the flow is collected; results arrive as
     * successive snapshots.
     */
    fun observe(
        context: Context,
        iptv: XtreamSession?,
        server: MediaServerSession?,
        moviesAllowed: Boolean,
        seriesAllowed: Boolean,
        preferences: BelvaLinDiscoveryPreferences,
        saved: List<BelvaLinWatchlistEntry>,
        revision: Int = 0,
        refresh: Boolean = revision > 0,
    ): Flow<BelvaLinTonightResult> = channelFlow {
        // Server data is always reloaded; IPTV data only when its catalogue is no longer fresh.
        val catalogue = BelvaLinDiscoveryRepository.load(
            context = context,
            iptv = iptv,
            server = server,
            moviesAllowed = moviesAllowed,
            seriesAllowed = seriesAllowed,
            preferences = preferences,
            saved = saved,
            refresh = true,
        )
        // Server movies with a known run time (ticks to milliseconds, at most one day) are usable at once.
        val instantOptions = catalogue.items.mapNotNull { item ->
            val serverItem = item.server
                ?.takeIf { it.kind == MediaServerMediaKind.MOVIE }
                ?: return@mapNotNull null
            // For example, 72,000,000,000 ticks become 7,200,000 ms (two hours); a run time that
            // is missing, zero, negative or longer than 86,400,000 ms drops the item.
            val lengthMs = serverItem.runTimeTicks?.div(10_000L)
                ?.takeIf { it in 1L..(24L * 60L * 60L * 1_000L) }
                ?: return@mapNotNull null
            BelvaLinTonightOption(
                item = item,
                durationMs = lengthMs,
                genres = serverItem.genres.toSet(),
            )
        }.toMutableList()
        // Each round adds one movie, one series and one server series, so there are at most 24 + 6
        // + 4 = 34 candidates. A shorter list simply stops contributing once it runs out.
        val candidates = buildList {
            val pageSize = 24
            val movieCandidates = rotatePage(
                items = catalogue.items.filter { it.movie != null },
                pageSize = pageSize,
                revision = revision,
            )
            val seriesCandidates = rotatePage(
                items = catalogue.items.filter { it.series != null },
                pageSize = 6,
                revision = revision,
            )
            val serverSeriesCandidates = rotatePage(
                items = catalogue.items.filter { it.server?.kind == MediaServerMediaKind.SERIES },
                pageSize = 4,
                revision = revision,
            )
            val maximal = maxOf(movieCandidates.size, seriesCandidates.size, serverSeriesCandidates.size)
            for (index in 0 until maximal) {
                movieCandidates.getOrNull(index)?.let(::add)
                seriesCandidates.getOrNull(index)?.let(::add)
                serverSeriesCandidates.getOrNull(index)?.let(::add)
            }
        }
        // Counts finished lookups, including those that returned no duration, so it can be
        // compared with requested.
        var checked = 0
        fun progress(loading: Boolean) = BelvaLinTonightResult(
            options = instantOptions.toList(),
            checking = loading,
            failedSources = catalogue.failedSources,
            checked = checked,
            requested = candidates.size,
        )

        // The first snapshot reports checking only when there are candidates to look up.
        send(progress(candidates.isNotEmpty()))
        // After 15 seconds, unfinished lookups are cancelled and execution continues to the final
        // send. In that case checked can end below requested.
        withTimeoutOrNull(15_000L) {
            coroutineScope {
                // Allows at most two metadata loads to run at the same time.
                val semaphore = Semaphore(2)
                val progressMutex = Mutex()
                candidates.map { item ->
                    async {
                        semaphore.withPermit {
                            val metadata = BelvaLinTonightMetadataClient.load(
                                item = item,
                                iptv = iptv,
                                server = server,
                            )
                            // Holding the lock through the send keeps the counter, the list and
                            // the emitted snapshot consistent. Because progress copies the list,
                            // snapshots that were already sent do not change later.
                            progressMutex.withLock {
                                checked += 1
                                val lengthMs = metadata?.durationMs
                                if (lengthMs != null) {
                                    // The metadata year is used only when the catalogue entry has
                                    // no year of its own.
                                    instantOptions += BelvaLinTonightOption(
                                        item = item.copy(
                                            pick = item.pick.copy(
                                                candidate = item.pick.candidate.copy(
                                                    entry = item.pick.candidate.entry.copy(
                                                        year = item.pick.candidate.entry.year ?: metadata.year,
                                                    ),
                                                ),
                                            ),
                                        ),
                                        durationMs = lengthMs,
                                        genres = metadata.genres,
                                        episode = metadata.episode,
                                        serverEpisode = metadata.serverEpisode,
                                    )
                                }
                                send(progress(true))
                            }
                        }
                    }
                }.awaitAll()
            }
        }
        // Sent both after normal completion and after the timeout.
        send(progress(loading = false))
    }.flowOn(Dispatchers.IO)

    private fun rotatePage(
        items: List<BelvaLinDiscoveryItem>,
        pageSize: Int,
        revision: Int,
    ): List<BelvaLinDiscoveryItem> {
        if (items.isEmpty()) return emptyList()
        // For example, revision 2, page size 6 and 10 items give an offset of 12 % 10 = 2. The
        // page then starts at the third item and wraps past the end. Revision 0 always starts at
        // the first item.
        val offset = ((revision.toLong() * pageSize.toLong()) % items.size.toLong()).toInt()
        return (items.drop(offset) + items.take(offset)).take(pageSize)
    }
}
