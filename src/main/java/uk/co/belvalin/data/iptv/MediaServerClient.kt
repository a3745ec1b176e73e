/*
 * Forwards media-server calls to the provider that MediaServerProviderRegistry picks, either by
 * provider type or from an existing session, and turns their failures into user-facing errors.
 * Most operations go through providerResult, which looks up the provider, runs one call on it and
 * sends any failure, thrown or returned, through normaliseMediaServerFailure, so callers get a
 * Result instead of an exception. Coroutine cancellation is always rethrown rather than wrapped,
 * so a cancelled caller still stops. validateSession, capabilities and buildImageUrl return false,
 * default capabilities or null when anything fails.
 */
package uk.co.belvalin.data.iptv

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import javax.net.ssl.SSLException

object MediaServerClient {

    suspend fun authenticate(serverUrl: String, username: String, password: String, deviceId: String, provider: uk.co.belvalin.data.iptv.MediaServerProviderType = MediaServerProviderType.JELLYFIN): Result<uk.co.belvalin.data.iptv.MediaServerSession> {
        // runCatching also catches a CancellationException from the lookup, but
        // normaliseMediaServerFailure rethrows it. Every other lookup error ends authenticate
        // here, because the return inside getOrElse leaves the enclosing function.
        val delegateProvider = runCatching {
            MediaServerProviderRegistry.providerFor(provider)
        }.getOrElse { exception ->
            return Result.failure(normaliseMediaServerFailure(exception))
        }
        // providerResult is not used because there is no session yet and the provider is found by
        // type. The fold passes the session through unchanged and normalises only failures.
        return delegateProvider.authenticate(serverUrl, username, password, deviceId).fold(
            onSuccess = { session -> Result.success(session) },
            onFailure = { exception -> Result.failure(normaliseMediaServerFailure(exception)) }
        )
    }

    /**
     * Any failure, whether in the lookup or in the provider's check, counts as an invalid session.
     * The exception itself is discarded, so callers cannot tell a network error from a rejected
     * session.
     */
    suspend fun validateSession(session: uk.co.belvalin.data.iptv.MediaServerSession): Boolean = try {
        val delegateProvider = MediaServerProviderRegistry.providerFor(session)
        delegateProvider.validateSession(session)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        false
    }

    suspend fun getLibraries(session: uk.co.belvalin.data.iptv.MediaServerSession): Result<List<uk.co.belvalin.data.iptv.MediaServerLibrary>> =
        providerResult(session) { provider -> provider.getLibraries(session) }

    suspend fun getItem(session: uk.co.belvalin.data.iptv.MediaServerSession, itemId: String): Result<uk.co.belvalin.data.iptv.MediaServerMediaItem> =
        providerResult(session) { provider -> provider.getItem(session, itemId) }

    suspend fun getLibraryItems(session: uk.co.belvalin.data.iptv.MediaServerSession, library: uk.co.belvalin.data.iptv.MediaServerLibrary): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> =
        providerResult(session) { provider -> provider.getLibraryItems(session, library) }

    /**
     * Because this function is not suspend, runCatching is used directly. If the lookup or the
     * property read throws, the caller gets MediaServerCapabilities() with its default values.
     */
    fun capabilities(session: uk.co.belvalin.data.iptv.MediaServerSession): MediaServerCapabilities = runCatching {
        val delegateProvider = MediaServerProviderRegistry.providerFor(session)
        delegateProvider.capabilities
    }.getOrDefault(MediaServerCapabilities())

    suspend fun getCollections(session: uk.co.belvalin.data.iptv.MediaServerSession): Result<List<uk.co.belvalin.data.iptv.MediaServerCollection>> =
        providerResult(session) { provider -> provider.getCollections(session) }

    suspend fun getCollectionItems(session: uk.co.belvalin.data.iptv.MediaServerSession, collection: uk.co.belvalin.data.iptv.MediaServerCollection): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> =
        providerResult(session) { provider -> provider.getCollectionItems(session, collection) }

    suspend fun getFavourites(session: uk.co.belvalin.data.iptv.MediaServerSession, limit: Int = 200): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> =
        providerResult(session) { provider -> provider.getFavourites(session, limit) }

    suspend fun setFavourite(session: uk.co.belvalin.data.iptv.MediaServerSession, itemId: String, favourite: Boolean): Result<Unit> =
        providerResult(session) { provider -> provider.setFavourite(session, itemId, favourite) }

    suspend fun getRecentlyAdded(session: uk.co.belvalin.data.iptv.MediaServerSession, limit: Int = 80): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> =
        providerResult(session) { provider -> provider.getRecentlyAdded(session, limit) }

    suspend fun getHomeArtworkItems(session: uk.co.belvalin.data.iptv.MediaServerSession, limit: Int = 32): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> {
        // The same limit is passed to the fallback. If both calls fail, the artwork error is
        // dropped and the caller sees only the recently added failure.
        val sample = providerResult(session) { provider -> provider.getHomeArtworkItems(session, limit) }
        if (sample.isSuccess) return sample
        // Fall back to recently added items when the artwork sample can't be loaded.
        return getRecentlyAdded(session, limit)
    }

    suspend fun getNextUp(session: uk.co.belvalin.data.iptv.MediaServerSession, limit: Int = 80): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> =
        providerResult(session) { provider -> provider.getNextUp(session, limit) }

    suspend fun getPlaylists(session: uk.co.belvalin.data.iptv.MediaServerSession): Result<List<uk.co.belvalin.data.iptv.MediaServerPlaylist>> =
        providerResult(session) { provider -> provider.getPlaylists(session) }

    suspend fun getPlaylistItems(session: uk.co.belvalin.data.iptv.MediaServerSession, playlist: uk.co.belvalin.data.iptv.MediaServerPlaylist): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> =
        providerResult(session) { provider -> provider.getPlaylistItems(session, playlist) }

    suspend fun getSeasons(session: uk.co.belvalin.data.iptv.MediaServerSession, seriesId: String): Result<List<uk.co.belvalin.data.iptv.MediaServerSeason>> =
        providerResult(session) { provider -> provider.getSeasons(session, seriesId) }

    suspend fun getEpisodes(session: uk.co.belvalin.data.iptv.MediaServerSession, seriesId: String, seasonId: String): Result<List<uk.co.belvalin.data.iptv.MediaServerEpisode>> =
        providerResult(session) { provider -> provider.getEpisodes(session, seriesId, seasonId) }

    fun buildImageUrl(
        session: uk.co.belvalin.data.iptv.MediaServerSession,
        itemId: String,
        imageType: String = "Primary",
        imageTag: String? = null,
        maxWidth: Int = 600,
        quality: Int = 90
    ): String? = runCatching {
        MediaServerProviderRegistry.providerFor(session).buildImageUrl(
            session = session,
            itemId = itemId,
            imageType = imageType,
            imageTag = imageTag,
            maxWidth = maxWidth,
            quality = quality
        )
    }.getOrNull()

    suspend fun search(session: uk.co.belvalin.data.iptv.MediaServerSession, query: String): Result<List<uk.co.belvalin.data.iptv.MediaServerMediaItem>> =
        providerResult(session) { provider -> provider.search(session, query) }

    /**
     * A failure can reach the caller by two routes: an exception thrown by the lookup or the
     * block, or a Result.failure returned by the block. Both routes go through
     * normaliseMediaServerFailure. For example, a provider returning
     * Result.failure(SocketTimeoutException()) becomes a failure holding an IOException with the
     * timeout message, and the original exception is kept as its cause.
     */
    private suspend fun <T> providerResult(session: uk.co.belvalin.data.iptv.MediaServerSession, block: suspend (uk.co.belvalin.data.iptv.MediaServerProvider) -> Result<T>): Result<T> {
        val result = try {
            val provider = MediaServerProviderRegistry.providerFor(session)
            block(provider)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            // Returning from the catch skips the fold below, so a thrown exception is normalised
            // exactly once.
            return Result.failure(normaliseMediaServerFailure(exception))
        }
        return result.fold(
            onSuccess = { value -> Result.success(value) },
            onFailure = { exception -> Result.failure(normaliseMediaServerFailure(exception)) }
        )
    }

    /**
     * Only these four network exception types are rewrapped. Any other Throwable, including a
     * plain IOException or an Error, is returned unchanged, so the message the caller sees is
     * whatever the provider set.
     */
    internal fun normaliseMediaServerFailure(exception: kotlin.Throwable): kotlin.Throwable {
        // Rethrowing here means a Result built from this function never carries a cancellation.
        // This matters for callers that use runCatching, which would otherwise capture the
        // cancellation.
        if (exception is CancellationException) throw exception
        // None of the four matched types inherits from another, so the order of the branches does
        // not change which message is chosen.
        return when {
            exception is SocketTimeoutException -> IOException(
                "The Media Server took too long to respond. Please try again.",
                exception
            )
            exception is UnknownHostException -> IOException(
                "BelvaLin could not resolve the Media Server address. Check the server address and network connection.",
                exception
            )
            exception is ConnectException -> IOException(
                "BelvaLin could not connect to the Media Server. Check that the server is online and reachable.",
                exception
            )
            exception is SSLException -> IOException(
                "BelvaLin could not establish a secure connection to the Media Server.",
                exception
            )
            else -> exception
        }
    }
}
