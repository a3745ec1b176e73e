/*
 * Runs the IPTV and media-server searches concurrently, calls each completion callback as soon as
 * its own search settles, then merges both into one result where a failed source gives empty data
 * and a set failure flag.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun searchBelvaLinSources(
    iptvSearch: suspend () -> Result<IptvSearchResults>,
    mediaServerSearch: suspend () -> Result<List<MediaServerMediaItem>>,
    onIptvComplete: (Result<IptvSearchResults>) -> Unit = {},
    onMediaServerComplete: (Result<List<MediaServerMediaItem>>) -> Unit = {},
): BelvaLinCombinedSearchResults = coroutineScope {
    // A source that throws is reported as a failed result instead of cancelling the other search.
    val iptvRequest = async {
        // Flattens the nested Result so a thrown error becomes a failure, while cancellation still
        // propagates.
        belvaLinRunCatching { iptvSearch() }.getOrElse { Result.failure(it) }.also(onIptvComplete)
    }
    val mediaServerRequest = async {
        belvaLinRunCatching { mediaServerSearch() }.getOrElse { Result.failure(it) }.also(onMediaServerComplete)
    }
    val iptvResult = iptvRequest.await()
    val mediaServerResult = mediaServerRequest.await()
    // A failed search yields three empty lists; only iptvFailed tells this apart from no matches.
    val iptvResults = iptvResult.getOrElse { IptvSearchResults(emptyList(), emptyList(), emptyList()) }
    BelvaLinCombinedSearchResults(
        iptv = iptvResults,
        mediaServer = mediaServerResult.getOrElse { emptyList() },
        iptvFailed = iptvResult.isFailure,
        mediaServerFailed = mediaServerResult.isFailure,
    )
}
