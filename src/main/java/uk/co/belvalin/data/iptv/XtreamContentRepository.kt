package uk.co.belvalin.data.iptv

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object XtreamContentRepository {

    private const val CACHE_DIRECTORY = "belvalin_iptv_content"

    // "MHIC"
    private const val CACHE_MAGIC = 0x4D484943

    /**
     * Bump whenever the record layout written by writeDiskCache changes. readDiskCache returns
     * null on a version mismatch, so old files are ignored rather than misread.
     */
    private const val CACHE_VERSION = 4

    const val ALL_MOVIES_CATEGORY_ID = "__belvalin_all_movies__"
    const val ALL_SERIES_CATEGORY_ID = "__belvalin_all_series__"

    private const val FALLBACK_ALL_LIVE_ID = "__belvalin_all_live__"
    private val contentMutex = Mutex()
    private val snapshotLoadMutex = Mutex()

    @Volatile
    private var memorySnapshot: Snapshot? = null
    suspend fun refreshIfNeeded(
        context: Context,
        session: XtreamSession,
        onProgress: ((String) -> Unit)? = null
    ): Result<ContentStatus> {
        val cached = loadSnapshot(context, session)
        val isFresh = cached?.let {
            // Fresh means loaded less than REFRESH_INTERVAL_MS (12 hours) ago. A snapshot kept
            // after a fully failed refresh stays stale and is retried on each call.
            System.currentTimeMillis() - it.loadedAtMillis < REFRESH_INTERVAL_MS
        } == true

        return if (isFresh && cached != null) {
            Result.success(cached.toStatus())
        } else {
            refresh(context, session, onProgress)
        }
    }
    suspend fun refresh(
        context: Context,
        session: XtreamSession,
        onProgress: ((String) -> Unit)? = null
    ): Result<ContentStatus> {
        val appContext = context.applicationContext

        return contentMutex.withLock { refreshContentLocked(appContext, session, onProgress) }
            .map { refreshedSnapshot ->
                BelvaLinSearchClient.clearIptvCache(session)
                onProgress?.invoke("IPTV content is up to date")
                refreshedSnapshot.toStatus()
            }
    }
    suspend fun getCachedHomeArtwork(
        context: Context,
        session: XtreamSession,
        seed: Long = Random.nextLong(),
        previousMovieArtwork: String? = null,
        previousSeriesArtwork: String? = null,
    ): HomeArtworkSelection = withContext(Dispatchers.IO) {
        // Picks artwork from the cached catalogue only, avoiding the previously shown images.
        val snapshot = loadSnapshot(context, session)
        // The same seed gives the same picks for the same snapshot. Both picks draw from one
        // generator, so the series pick depends on the movie draw.
        val random = Random(seed)
        val movie = snapshot?.movies
            ?.filter { !it.posterUrl.isNullOrBlank() && it.posterUrl != previousMovieArtwork }
            ?.randomOrNull(random)
        val series = snapshot?.series
            ?.filter { !it.coverUrl.isNullOrBlank() && it.coverUrl != previousSeriesArtwork }
            ?.randomOrNull(random)
        HomeArtworkSelection(
            movie = movie,
            series = series,
            recentChannel = null,
            liveChannelGroup = emptyList(),
        )
    }
    data class HomeArtworkSelection(
        val movie: XtreamMovie?,
        val series: XtreamSeries?,
        val recentChannel: XtreamStream?,
        val liveChannelGroup: List<XtreamStream>,
    )
    suspend fun getStatus(context: Context, session: XtreamSession): ContentStatus? {
        return loadSnapshot(context, session)?.toStatus()
    }
    suspend fun getLiveCategories(
        context: Context,
        session: XtreamSession
    ): Result<List<XtreamCategory>> {
        return getOrCreateSnapshot(context, session).map { it.liveCategories }
    }
    suspend fun getLiveStreams(
        context: Context,
        session: XtreamSession,
        categoryId: String
    ): Result<List<XtreamStream>> {
        return getOrCreateSnapshot(context, session).map { snapshot ->
            if (categoryId == FALLBACK_ALL_LIVE_ID) {
                snapshot.liveStreams
            } else {
                snapshot.liveStreams.filter { it.categoryId == categoryId }
            }
        }
    }
    suspend fun getAllLiveStreams(
        context: Context,
        session: XtreamSession
    ): Result<List<XtreamStream>> {
        return getOrCreateSnapshot(context, session).map { it.liveStreams }
    }
    suspend fun getMovieCategories(
        context: Context,
        session: XtreamSession
    ): Result<List<XtreamCategory>> {
        return getOrCreateSnapshot(context, session).map { it.movieCategories }
    }
    suspend fun getMovies(
        context: Context,
        session: XtreamSession,
        categoryId: String
    ): Result<List<XtreamMovie>> {
        return getOrCreateSnapshot(context, session).map { snapshot ->
            if (categoryId == ALL_MOVIES_CATEGORY_ID) snapshot.movies
            else snapshot.movies.filter { it.categoryId == categoryId }
        }
    }
    suspend fun getAllMovies(context: Context, session: XtreamSession): Result<List<XtreamMovie>> {
        return getOrCreateSnapshot(context, session).map { it.movies }
    }
    /**
     * The movie catalogue as discovery reads it: the snapshot is refreshed first when it is no
     * longer fresh (loaded REFRESH_INTERVAL_MS or more ago, as in refreshIfNeeded). Freshness is
     * checked under contentMutex, so the movie and series reads discovery starts together trigger
     * one refresh. A refresh that fails keeps the old snapshot; with none kept it fails.
     */
    suspend fun getFreshMovies(context: Context, session: XtreamSession): Result<List<XtreamMovie>> =
        contentMutex.withLock {
            loadSnapshot(context, session)
                ?.takeIf { System.currentTimeMillis() - it.loadedAtMillis < REFRESH_INTERVAL_MS }
                ?.let { Result.success(it) }
                ?: refreshContentLocked(context.applicationContext, session, onProgress = null)
        }.map { it.movies }
    suspend fun getSeriesCategories(
        context: Context,
        session: XtreamSession
    ): Result<List<XtreamCategory>> {
        return getOrCreateSnapshot(context, session).map { it.seriesCategories }
    }
    suspend fun getSeries(
        context: Context,
        session: XtreamSession,
        categoryId: String
    ): Result<List<XtreamSeries>> {
        return getOrCreateSnapshot(context, session).map { snapshot ->
            if (categoryId == ALL_SERIES_CATEGORY_ID) snapshot.series
            else snapshot.series.filter { it.categoryId == categoryId }
        }
    }
    suspend fun getAllSeries(context: Context, session: XtreamSession): Result<List<XtreamSeries>> {
        return getOrCreateSnapshot(context, session).map { it.series }
    }
    /**
     * The series catalogue, refreshed first when the snapshot is no longer fresh, as for
     * getFreshMovies.
     */
    suspend fun getFreshSeries(context: Context, session: XtreamSession): Result<List<XtreamSeries>> =
        contentMutex.withLock {
            loadSnapshot(context, session)
                ?.takeIf { System.currentTimeMillis() - it.loadedAtMillis < REFRESH_INTERVAL_MS }
                ?.let { Result.success(it) }
                ?: refreshContentLocked(context.applicationContext, session, onProgress = null)
        }.map { it.series }
    /**
     * Checked again under contentMutex, so concurrent first callers trigger one network refresh.
     * Later callers get the snapshot the first one stored.
     */
    private suspend fun getOrCreateSnapshot(
        context: Context,
        session: XtreamSession
    ): Result<Snapshot> {
        loadSnapshot(context, session)?.let {
            return Result.success(it)
        }

        return contentMutex.withLock {
            loadSnapshot(context, session)?.let { return@withLock Result.success(it) }

            refreshContentLocked(
                context = context.applicationContext,
                session = session,
                onProgress = null,
            )
        }
    }

    /**
     * Must run under contentMutex. Each section falls back to the existing cached list when its
     * request fails, so one failing endpoint does not blank a section.
     */
    private suspend fun refreshContentLocked(
        context: Context,
        session: XtreamSession,
        onProgress: ((String) -> Unit)?,
    ): Result<Snapshot> {
        val sessionKey = buildSessionKey(session)
        val existing = loadSnapshot(context, session)
        return try {
            val errors = mutableListOf<String>()
            // Counts sections that returned fresh data, including a successful per-category
            // repair. Zero means nothing new was fetched.
            var successfulSections = 0

            fun <T> stable(
                section: String,
                result: Result<List<T>>,
                fallback: List<T>,
            ): List<T> = result.fold(
                onSuccess = {
                    successfulSections += 1
                    it
                },
                onFailure = {
                    errors += "$section: ${it.message ?: "provider request failed"}"
                    fallback
                },
            )

            onProgress?.invoke("Updating Live TV categories…")
            val liveCategoriesResult = XtreamClient.getLiveCategories(session)
            val liveCategories = stable(
                section = "Live TV categories",
                result = liveCategoriesResult,
                fallback = existing?.liveCategories.orEmpty(),
            )
            onProgress?.invoke("Updating Live TV channels…")
            val liveStreamsResult = XtreamClient.getLiveStreams(session = session, categoryId = null)
            val liveStreams = stable(
                section = "Live TV channels",
                result = liveStreamsResult,
                fallback = existing?.liveStreams.orEmpty(),
            )

            // A bulk failure is repaired by fetching each category separately, which needs a
            // category list. When the categories are empty or the bulk call succeeded, the result
            // is used as is.
            val repairedLiveStreams = if (liveStreamsResult.isSuccess || liveCategories.isEmpty()) {
                liveStreams
            } else {
                loadCatalogueByCategory(
                    categories = liveCategories,
                    sectionName = "Live TV",
                    onProgress = onProgress,
                    idSelector = XtreamStream::id,
                ) { categoryId ->
                    XtreamClient.getLiveStreams(session, categoryId)
                }.takeIf { it.isNotEmpty() }?.also { successfulSections += 1 } ?: liveStreams
            }

            onProgress?.invoke("Updating Movie categories…")
            val movieCategoriesResult = XtreamVodClient.getVodCategories(session)
            val movieCategories = stable(
                section = "Movie categories",
                result = movieCategoriesResult,
                fallback = existing?.movieCategories.orEmpty(),
            )
            onProgress?.invoke("Updating Movies…")
            val movieResult = XtreamVodClient.getMovies(session = session, categoryId = null)
            val movies = stable(
                section = "Movies",
                result = movieResult,
                fallback = existing?.movies.orEmpty(),
            )

            val repairedMovies = if (movieResult.isSuccess || movieCategories.isEmpty()) {
                movies
            } else {
                loadCatalogueByCategory(
                    categories = movieCategories,
                    sectionName = "Movies",
                    onProgress = onProgress,
                    idSelector = XtreamMovie::id,
                ) { categoryId ->
                    XtreamVodClient.getMovies(session, categoryId)
                }.takeIf { it.isNotEmpty() }?.also { successfulSections += 1 } ?: movies
            }

            onProgress?.invoke("Updating Series categories…")
            val seriesCategoriesResult = XtreamSeriesClient.getSeriesCategories(session)
            val seriesCategories = stable(
                section = "Series categories",
                result = seriesCategoriesResult,
                fallback = existing?.seriesCategories.orEmpty(),
            )
            onProgress?.invoke("Updating Series…")
            val seriesResult = XtreamSeriesClient.getSeries(session = session, categoryId = null)
            val series = stable(
                section = "Series",
                result = seriesResult,
                fallback = existing?.series.orEmpty(),
            )

            val repairedSeries = if (seriesResult.isSuccess || seriesCategories.isEmpty()) {
                series
            } else {
                loadCatalogueByCategory(
                    categories = seriesCategories,
                    sectionName = "Series",
                    onProgress = onProgress,
                    idSelector = XtreamSeries::id,
                ) { categoryId ->
                    XtreamSeriesClient.getSeries(session, categoryId)
                }.takeIf { it.isNotEmpty() }?.also { successfulSections += 1 } ?: series
            }

            val effectiveLiveCategories = recoverCategories(
                categories = liveCategories,
                itemCategoryIds = repairedLiveStreams.asSequence().map { it.categoryId },
                hasItems = repairedLiveStreams.isNotEmpty(),
                allCategoryId = FALLBACK_ALL_LIVE_ID,
                allCategoryName = "All Live TV",
            )

            val effectiveMovieCategories = recoverCategories(
                categories = movieCategories,
                itemCategoryIds = repairedMovies.asSequence().map { it.categoryId },
                hasItems = repairedMovies.isNotEmpty(),
                allCategoryId = ALL_MOVIES_CATEGORY_ID,
                allCategoryName = "All Movies",
            )

            val effectiveSeriesCategories = recoverCategories(
                categories = seriesCategories,
                itemCategoryIds = repairedSeries.asSequence().map { it.categoryId },
                hasItems = repairedSeries.isNotEmpty(),
                allCategoryId = ALL_SERIES_CATEGORY_ID,
                allCategoryName = "All Series",
            )

            // With no fresh data at all, the existing snapshot is kept unchanged, including its
            // old loadedAtMillis. This means it still reads as stale.
            if (successfulSections == 0 && existing != null) {
                memorySnapshot = existing
                return Result.success(existing)
            }

            if (successfulSections == 0 && existing == null) {
                return Result.failure(
                    Exception(errors.firstOrNull() ?: "The IPTV provider did not return a usable catalogue.")
                )
            }

            val snapshot = Snapshot(
                sessionKey = sessionKey,
                loadedAtMillis = System.currentTimeMillis(),
                liveCategories = effectiveLiveCategories,
                liveStreams = repairedLiveStreams,
                movieCategories = effectiveMovieCategories,
                movies = repairedMovies,
                seriesCategories = effectiveSeriesCategories,
                series = repairedSeries,
            ).normalisedProviderIds()

            memorySnapshot = snapshot
            // A failed disk write is ignored. The refreshed snapshot is still served from memory
            // for this process.
            runCatching {
                withContext(Dispatchers.IO) {
                    writeDiskCache(context, snapshot)
                }
            }
            Result.success(snapshot)
        } catch (_: OutOfMemoryError) {
            memorySnapshot = existing
            Result.failure(
                Exception(
                    "This IPTV catalogue exceeded the memory available on this device. " +
                        "BelvaLin stopped the import safely; any previous cached catalogue has been kept."
                )
            )
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    private suspend fun <T> loadCatalogueByCategory(
        categories: List<XtreamCategory>,
        sectionName: String,
        onProgress: ((String) -> Unit)?,
        idSelector: (T) -> String,
        loader: suspend (String) -> Result<List<T>>,
    ): List<T> {
        // Keeps the first item seen for each id in category order. An item listed under several
        // categories keeps its first category.
        val items = LinkedHashMap<String, T>()
        categories.forEachIndexed { index, category ->
            if (
                (index == 0 || index % 10 == 0 || index == categories.lastIndex) &&
                onProgress != null
            ) {
                onProgress(
                    "Updating $sectionName… ${index + 1}/${categories.size}"
                )
            }

            // A failed category contributes nothing and does not abort the remaining categories.
            loader(category.id).getOrNull().orEmpty().forEach { item ->
                items.putIfAbsent(idSelector(item), item)
            }
        }
        return items.values.toList()
    }

    // Derives categories from the items' category ids when the provider returned none.
    private fun recoverCategories(
        categories: List<XtreamCategory>,
        itemCategoryIds: Sequence<String>,
        hasItems: Boolean,
        allCategoryId: String,
        allCategoryName: String,
    ): List<XtreamCategory> {
        // Provider categories win whenever there are any. Otherwise categories are built from the
        // ids seen on items.
        if (categories.isNotEmpty()) return categories
        val ids = itemCategoryIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(5_000)
            .toList()
        return if (ids.isNotEmpty()) ids.map { XtreamCategory(it, "Category $it") }
        else if (hasItems) listOf(XtreamCategory(allCategoryId, allCategoryName))
        else emptyList()
    }

    /**
     * Memory first, then disk. The second check inside the lock stops two callers that both miss
     * from reading the same file twice.
     */
    internal suspend fun loadSnapshot(context: Context, session: XtreamSession): Snapshot? {
        val sessionKey = buildSessionKey(session)

        memorySnapshot?.takeIf { it.sessionKey == sessionKey }?.let { return it }

        return snapshotLoadMutex.withLock {
            memorySnapshot?.takeIf { it.sessionKey == sessionKey }?.let { return@withLock it }

            try {
                val loaded = withContext(Dispatchers.IO) {
                    readDiskCache(context, sessionKey)
                }

                loaded?.also { memorySnapshot = it }
            } catch (_: OutOfMemoryError) {
                // On out-of-memory the in-memory copy for this key is dropped and the file is
                // deleted. The caller then sees a miss and triggers a refresh.
                if (memorySnapshot?.sessionKey == sessionKey) memorySnapshot = null
                withContext(Dispatchers.IO) {
                    runCatching { cacheFile(context, sessionKey).delete() }
                }
                null
            }
        }
    }

    /**
     * Keeps the first entry per id in each list, so duplicate provider ids never reach callers.
     */
    private fun Snapshot.normalisedProviderIds(): Snapshot = copy(
            liveCategories = liveCategories.distinctBy(XtreamCategory::id),
            liveStreams = liveStreams.distinctBy(XtreamStream::id),
            movieCategories = movieCategories.distinctBy(XtreamCategory::id),
            movies = movies.distinctBy(XtreamMovie::id),
            seriesCategories = seriesCategories.distinctBy(XtreamCategory::id),
            series = series.distinctBy(XtreamSeries::id),
        )

    data class Snapshot(
        val sessionKey: String,
        val loadedAtMillis: Long,
        val liveCategories: List<XtreamCategory>,
        val liveStreams: List<XtreamStream>,
        val movieCategories: List<XtreamCategory>,
        val movies: List<XtreamMovie>,
        val seriesCategories: List<XtreamCategory>,
        val series: List<XtreamSeries>,
    )

    private fun Snapshot.toStatus(
        guideUpdated: Boolean = true,
        guideMessage: String? = null,
    ) = ContentStatus(
        loadedAtMillis = loadedAtMillis,
        liveChannelCount = liveStreams.size,
        movieCount = movies.size,
        seriesCount = series.size,
        guideUpdated = guideUpdated,
        guideMessage = guideMessage,
    )

    internal fun cacheFile(context: Context, sessionKey: String): File {
        val directory = File(context.filesDir, CACHE_DIRECTORY)
        if (!directory.exists()) directory.mkdirs()
        return File(directory, "${sha256(sessionKey)}.bin.gz")
    }

    /**
     * Writes to a sibling ".tmp" file first so a crash mid-write never leaves a truncated cache
     * under the real name. If rename fails, the temp file is copied over the target and then
     * removed.
     */
    private fun writeDiskCache(context: Context, snapshot: Snapshot) {
        val target = cacheFile(context, snapshot.sessionKey)
        val temporary = File(target.parentFile, "${target.name}.tmp")

        // Layout, all inside one gzip stream: magic, version, session key, loaded time, then live
        // categories, live streams, movie categories, movies, series categories, series.
        // readDiskCache must read the fields in exactly this order, so any change here needs a
        // CACHE_VERSION bump.
        DataOutputStream(
            BufferedOutputStream(GZIPOutputStream(FileOutputStream(temporary)))
        ).use { output ->
            output.writeInt(CACHE_MAGIC)
            output.writeInt(CACHE_VERSION)
            output.writeString(snapshot.sessionKey)
            output.writeLong(snapshot.loadedAtMillis)
            output.writeCategories(snapshot.liveCategories)
            output.writeLiveStreams(snapshot.liveStreams)
            output.writeCategories(snapshot.movieCategories)
            output.writeMovies(snapshot.movies)
            output.writeCategories(snapshot.seriesCategories)
            output.writeSeries(snapshot.series)
        }

        // Deleting the target first lets renameTo succeed on file systems that will not rename
        // over an existing file.
        if (target.exists()) target.delete()
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
    }

    internal fun readDiskCache(context: Context, sessionKey: String): Snapshot? {
        val file = cacheFile(context, sessionKey)
        if (!file.exists()) return null

        return try {
            DataInputStream(
                BufferedInputStream(GZIPInputStream(FileInputStream(file)))
            ).use { input ->
                val magic = input.readInt()
                // A wrong magic or version returns null without deleting the file. It is
                // overwritten on the next successful refresh.
                if (magic != CACHE_MAGIC || input.readInt() != CACHE_VERSION) return null

                val cachedSessionKey = input.readString()
                // The file name is a hash of the key, so the stored key is compared as well. A
                // mismatch is treated as a miss.
                if (cachedSessionKey != sessionKey) return null

                Snapshot(
                    sessionKey = cachedSessionKey,
                    loadedAtMillis = input.readLong(),
                    liveCategories = input.readCategories(),
                    liveStreams = input.readLiveStreams(),
                    movieCategories = input.readCategories(),
                    movies = input.readMovies(),
                    seriesCategories = input.readCategories(),
                    series = input.readSeries(),
                ).normalisedProviderIds()
            }
        } catch (_: OutOfMemoryError) {
            runCatching { file.delete() }
            null
        } catch (_: Exception) {
            runCatching { file.delete() }
            null
        }
    }

    private fun DataOutputStream.writeCategories(values: List<XtreamCategory>) {
        writeInt(values.size)
        values.forEach { category ->
            writeString(category.id)
            writeString(category.name)
        }
    }

    private fun DataInputStream.readCategories(): List<XtreamCategory> {
        val count = readCount()
        return ArrayList<XtreamCategory>(count).apply {
            repeat(count) { add(XtreamCategory(id = readString(), name = readString())) }
        }
    }

    private fun DataOutputStream.writeLiveStreams(values: List<XtreamStream>) {
        writeInt(values.size)
        values.forEach { stream ->
            writeString(stream.id)
            writeString(stream.name)
            writeNullableString(stream.iconUrl)
            writeString(stream.categoryId)
            writeNullableString(stream.epgChannelId)
            writeNullableString(stream.containerExtension)
            writeInt(stream.tvArchiveDays)
        }
    }

    private fun DataInputStream.readLiveStreams(): List<XtreamStream> {
        val count = readCount()
        val categories = XtreamStringPool()
        val extensions = XtreamStringPool(capacity = 64)
        return ArrayList<XtreamStream>(count).apply {
            repeat(count) {
                add(
                    XtreamStream(
                        id = readString(),
                        name = readString(),
                        iconUrl = readNullableString(),
                        categoryId = categories.value(readString())!!,
                        epgChannelId = readNullableString(),
                        containerExtension = extensions.value(readNullableString()),
                        tvArchiveDays = readInt().coerceIn(-1, 365),
                    )
                )
            }
        }
    }

    private fun DataOutputStream.writeMovies(values: List<XtreamMovie>) {
        writeInt(values.size)
        values.forEach { movie ->
            writeString(movie.id)
            writeString(movie.name)
            writeNullableString(movie.posterUrl)
            writeString(movie.categoryId)
            writeNullableString(movie.containerExtension)
            writeNullableString(movie.rating)
            writeNullableString(movie.year)
            writeNullableString(movie.releaseDate)
        }
    }

    private fun DataInputStream.readMovies(): List<XtreamMovie> {
        val count = readCount()
        val categories = XtreamStringPool()
        val extensions = XtreamStringPool(capacity = 64)
        return ArrayList<XtreamMovie>(count).apply {
            repeat(count) {
                add(
                    XtreamMovie(
                        id = readString(),
                        name = readString(),
                        posterUrl = readNullableString(),
                        categoryId = categories.value(readString())!!,
                        containerExtension = extensions.value(readNullableString()),
                        rating = readNullableString(),
                        year = readNullableString(),
                        releaseDate = readNullableString(),
                    )
                )
            }
        }
    }

    private fun DataOutputStream.writeSeries(values: List<XtreamSeries>) {
        writeInt(values.size)
        values.forEach { series ->
            writeString(series.id)
            writeString(series.name)
            writeNullableString(series.coverUrl)
            writeString(series.categoryId)
            writeNullableString(series.plot)
            writeNullableString(series.genre)
            writeNullableString(series.rating)
            writeNullableString(series.releaseDate)
            writeNullableString(series.backdropUrl)
        }
    }

    private fun DataInputStream.readSeries(): List<XtreamSeries> {
        val count = readCount()
        val categories = XtreamStringPool()
        return ArrayList<XtreamSeries>(count).apply {
            repeat(count) {
                add(
                    XtreamSeries(
                        id = readString(),
                        name = readString(),
                        coverUrl = readNullableString(),
                        categoryId = categories.value(readString())!!,
                        plot = readNullableString(),
                        genre = readNullableString(),
                        rating = readNullableString(),
                        releaseDate = readNullableString(),
                        backdropUrl = readNullableString(),
                    )
                )
            }
        }
    }

    /**
     * Bounds each list to 0..500000 entries before allocating. A corrupt count would otherwise
     * size a huge ArrayList. The error lands in readDiskCache's Exception handler.
     */
    private fun DataInputStream.readCount(): Int = readInt().also { count ->
        if (count !in 0..500_000) error("Invalid IPTV content cache.")
    }

    private fun DataOutputStream.writeString(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): String {
        val size = readInt()
        // Caps one string at 256 KiB, so 262144 bytes is accepted and 262145 is rejected. A
        // negative size from a corrupt file is also rejected before ByteArray is allocated.
        if (size !in 0..(256 * 1024)) error("Invalid IPTV content cache string.")
        return ByteArray(size).also(::readFully).toString(Charsets.UTF_8)
    }

    private fun DataOutputStream.writeNullableString(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeString(value)
    }

    private fun DataInputStream.readNullableString(): String? =
        if (readBoolean()) readString() else null

    private fun buildSessionKey(session: XtreamSession): String =
        session.serverUrl.trim().trimEnd('/').lowercase(Locale.ROOT) + "|${session.username}"

    /**
     * A hex digest gives a fixed-length, filesystem-safe file name. For example, 32 digest bytes
     * become 64 lowercase hex characters.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    data class ContentStatus(
        val loadedAtMillis: Long,
        val liveChannelCount: Int,
        val movieCount: Int,
        val seriesCount: Int,
         val guideUpdated: Boolean = true,
        val guideMessage: String? = null,
    ) {
        /**
         * Uses the same 12-hour boundary as refreshIfNeeded, so exactly 12 hours counts as needing
         * a refresh.
         */
        val needsRefresh: Boolean
            get() = System.currentTimeMillis() - loadedAtMillis >= REFRESH_INTERVAL_MS
    }

    /**
     * 12 × 60 × 60 × 1000 = 43200000 ms.
     */
    const val REFRESH_INTERVAL_MS = 12L * 60L * 60L * 1000L
}
