/*
 * Checks that favourites and recent channels persist. Each store is built fresh from the same
 * context before reading, so only what was stored can come back. Channels, a category, a movie and
 * a series are saved with toggles, then read back in insertion order and converted to Xtream types
 * to compare with what the panel served. Toggling a channel a second time removes it.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class BelvaLinFavouriteStoreTest {
    private val panel = XtreamStandIn().apply { start() }
    private val context = RuntimeEnvironment.getApplication()

    @After
    fun stop() = panel.close()

    private suspend fun signIn(): XtreamSession {
        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        return XtreamSession(panel.url, panel.username, panel.password, account)
    }

    @Test
    fun favouritesPersistAcrossStoreInstancesAndASecondToggleRemoves() = runBlocking {
        val session = signIn()
        // Destructuring needs at least two live streams from the panel; with fewer, the test
        // throws here.
        val (first, second) = XtreamClient.getLiveStreams(session).getOrThrow()
        val category = XtreamClient.getLiveCategories(session).getOrThrow().first()
        val movie = XtreamVodClient.getMovies(session).getOrThrow().first()
        val series = XtreamSeriesClient.getSeries(session).getOrThrow().first()

        BelvaLinFavouriteStore(context).apply {
            toggleChannel(session, first)
            toggleChannel(session, second)
            toggleCategory(session, category)
        }
        BelvaLinMovieFavouriteStore(context).toggleMovie(session, movie)
        BelvaLinSeriesFavouriteStore(context).toggleSeries(session, series)

        val reopened = BelvaLinFavouriteStore(context).load(session)
        assertTrue(reopened.isCategoryFavourite(category.id))
        // A saved channel plays again as the same stream.
        assertEquals(listOf(first, second), reopened.channels.map { it.toXtreamStream() })
        assertEquals(listOf(movie), BelvaLinMovieFavouriteStore(context).loadFavouriteMovies(session).map { it.toXtreamMovie() })
        assertEquals(listOf(series), BelvaLinSeriesFavouriteStore(context).loadFavouriteSeries(session).map { it.toXtreamSeries() })

        BelvaLinFavouriteStore(context).toggleChannel(session, first)
        val afterRemoval = BelvaLinFavouriteStore(context).load(session)
        assertFalse(afterRemoval.isChannelFavourite(first.id))
        assertEquals(listOf(second.id), afterRemoval.channels.map { it.id })
    }

    @Test
    fun recentChannelsPersistNewestFirstWithoutRepeats() = runBlocking {
        val session = signIn()
        val channels = XtreamClient.getLiveStreams(session).getOrThrow()
        val recents = BelvaLinRecentChannelStore(context)
        channels.forEach { recents.record(session, it) }
        recents.record(session, channels[0])

        // Example with streams A, B and C: recording A, B, C and then A again gives A, C, B.
        // Re-recording A moves it to the front instead of adding a second copy.
        val expected = listOf(channels[0]) + channels.drop(1).reversed()
        assertEquals(expected, BelvaLinRecentChannelStore(context).load(session))
    }
}
