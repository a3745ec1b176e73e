/*
 * Loads live, movie and series catalogues from a local Xtream panel through
 * XtreamContentRepository, then fetches single-title details through XtreamSeriesClient and
 * XtreamVodClient. Every test authenticates first and builds an XtreamSession from the returned
 * account. The second test saves a category layout with BelvaLinIptvCategoryStore and applies it
 * with applyBelvaLinIptvCategoryPreferences. It also checks that each section keeps its own
 * layout.
 */
package uk.co.belvalin.data.iptv

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uk.co.belvalin.stubs.XtreamStandIn

@RunWith(RobolectricTestRunner::class)
class XtreamContentRepositoryTest {
    private val panel = XtreamStandIn().apply { start() }

    @After
    fun stop() = panel.close()

    @Test
    fun liveMovieAndSeriesCataloguesLoadFromThePanelGroupedByCategory() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        val session = XtreamSession(panel.url, panel.username, panel.password, account)
        // XtreamContentRepository is an object, so this is only a shorter name; the context and
        // session are passed to every call.
        val repository = XtreamContentRepository

        // refresh loads all three catalogues and reports their sizes: five live channels, three
        // movies and two series.
        val status = repository.refresh(context, session).getOrThrow()
        assertEquals(listOf(5, 3, 2), listOf(status.liveChannelCount, status.movieCount, status.seriesCount))

        val live = repository.getLiveCategories(context, session).getOrThrow()
        // Categories come back in the panel's order.
        assertEquals(listOf("News", "Sport", "Kids"), live.map { it.name })
        assertEquals(
            listOf("Harbour News", "City Watch"),
            repository.getLiveStreams(context, session, live[0].id).getOrThrow().map { it.name },
        )
        val news = repository.getLiveStreams(context, session, live[0].id).getOrThrow().first()
        // The first News channel offers three days of catch-up.
        assertEquals(3, news.tvArchiveDays)
        // The icon address is absolute, under the panel's own URL.
        assertEquals("${panel.url}/images/channel-101.png", news.iconUrl)

        val movieCategories = repository.getMovieCategories(context, session).getOrThrow()
        assertEquals(listOf("Drama", "Comedy"), movieCategories.map { it.name })
        assertEquals(
            listOf("The Quiet Lighthouse", "Northbound"),
            repository.getMovies(context, session, movieCategories[0].id).getOrThrow().map { it.name },
        )
        // The all-movies id spans every category: the two Drama titles plus the one in Comedy make
        // three.
        assertEquals(3, repository.getMovies(context, session, XtreamContentRepository.ALL_MOVIES_CATEGORY_ID).getOrThrow().size)

        val seriesCategories = repository.getSeriesCategories(context, session).getOrThrow()
        // The second series category holds only Under the Moor.
        val documentaries = repository.getSeries(context, session, seriesCategories[1].id).getOrThrow()
        assertEquals(listOf("Under the Moor"), documentaries.map { it.name })

        // Details of one title come from its info action.
        val crime = repository.getSeries(context, session, seriesCategories[0].id).getOrThrow().single()
        // Details are fetched per series object, and seasons keep their own episode lists.
        val details = XtreamSeriesClient.getSeriesDetails(session, crime).getOrThrow()
        assertEquals(listOf("Season 1", "Season 2"), details.seasons.map { it.name })
        assertEquals(listOf("Ebb", "Flood"), details.seasons[1].episodes.map { it.title })
        val movie = repository.getAllMovies(context, session).getOrThrow().first { it.name == "Northbound" }
        // Movie details come from a separate call that takes the movie object found through
        // getAllMovies.
        assertEquals("Lee Park", XtreamVodClient.getMovieDetails(session, movie).getOrThrow().director)
    }

    @Test
    fun savedCategoryLayoutHidesPinsAndOrdersTheProviderCategories() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val account = XtreamClient.authenticate(panel.url, panel.username, panel.password).getOrThrow()
        val session = XtreamSession(panel.url, panel.username, panel.password, account)
        // Categories arrive in panel order, News, Sport and Kids, and are destructured in that
        // order below.
        val categories = XtreamContentRepository.getLiveCategories(context, session).getOrThrow()
        val (news, sport, kids) = categories.map { it.id }
        BelvaLinIptvCategoryStore(context).apply {
            // The saved order is Kids, Sport, News, with News pinned and Sport hidden.
            saveOrder(session, BelvaLinIptvCategorySection.LIVE_TV, listOf(kids, sport, news))
            savePinned(session, BelvaLinIptvCategorySection.LIVE_TV, setOf(news))
            saveHidden(session, BelvaLinIptvCategorySection.LIVE_TV, setOf(sport))
        }

        val layout = BelvaLinIptvCategoryStore(context).load(session, BelvaLinIptvCategorySection.LIVE_TV)
        // Pinned News goes first and the rest keep the saved order; hidden Sport is dropped.
        assertEquals(listOf("News", "Kids"), applyBelvaLinIptvCategoryPreferences(categories, layout).map { it.name })
        // With includeHidden, Sport stays in its saved place after Kids.
        assertEquals(
            listOf("News", "Kids", "Sport"),
            applyBelvaLinIptvCategoryPreferences(categories, layout, includeHidden = true).map { it.name },
        )
        // Movies keep their own layout.
        assertEquals(BelvaLinIptvCategoryPreferences(), BelvaLinIptvCategoryStore(context).load(session, BelvaLinIptvCategorySection.MOVIES))
    }
}
