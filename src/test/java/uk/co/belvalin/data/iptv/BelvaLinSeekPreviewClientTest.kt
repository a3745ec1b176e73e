/*
 * Checks seek-preview frames against local Jellyfin and Plex test servers. For Jellyfin, a
 * signed-in session loads a trickplay source whose frameAt maps a playback position to one tile of
 * a sprite sheet, and image fetches that sheet's bytes. For Plex, the frames are whole chapter
 * images. Both servers start when the test object is built and are closed after each test.
 */
package uk.co.belvalin.data.iptv

import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uk.co.belvalin.stubs.JellyfinStandIn
import uk.co.belvalin.stubs.PlexStandIn

@RunWith(RobolectricTestRunner::class)
class BelvaLinSeekPreviewClientTest {
    private val jellyfin = JellyfinStandIn().apply { start() }
    private val plex = PlexStandIn().apply { start() }

    @After
    fun stop() {
        jellyfin.close()
        plex.close()
    }

    /**
     * Decodes the fetched bytes with ImageIO and returns the width and then the height, so a tile
     * grid can be checked by its pixel size.
     */
    private fun size(image: ByteArray): List<Int> = ImageIO.read(image.inputStream()).let { listOf(it.width, it.height) }

    @Test
    fun seekPreviewFramesComeFromTheTrickplayGrid() = runBlocking {
        val session = MediaServerClient.authenticate(jellyfin.url, "viewer", "secret", "device-1", MediaServerProviderType.JELLYFIN).getOrThrow()
        val source = BelvaLinSeekPreviewClient.load(session, "m-north", "m-north")
        // The Jellyfin item has a grid, so the Trickplay variant comes back. The !! on the frame
        // below relies on that.
        assertTrue(source is BelvaLinSeekPreviewSource.Trickplay)

        // Ten-second tiles, a hundred to a sheet: 20:34 is tile 123, the 24th of the second sheet.
        val frame = source!!.frameAt(1_234_000L)!!
        // Dividing 1_234_000 ms by 10_000 gives 123.4, so the frame snaps back to 1_230_000. Tile
        // 123 mod 100 is 23, which gives column 23 mod 10 = 3 and row 23 / 10 = 2.
        assertEquals(listOf(1_230_000L, 3L, 2L, 10L, 10L), listOf(frame.positionMs, frame.column.toLong(), frame.row.toLong(), frame.columns.toLong(), frame.rows.toLong()))
        // The second sheet of the 320-wide grid: ten by ten tiles of 320 x 180.
        assertEquals("/Videos/m-north/Trickplay/320/1.jpg", frame.url.toHttpUrl().encodedPath)
        // Ten tiles of 320 by 180 across and ten down make the 3_200 by 1_800 sheet.
        assertEquals(listOf(3_200, 1_800), size(BelvaLinSeekPreviewClient.image(frame.url)))
        // Past the end the last tile is shown.
        assertEquals(4_790_000L, source.frameAt(9_000_000L)!!.positionMs)

        // Another media source of the item has no trickplay grid and the item no chapters.
        assertNull(BelvaLinSeekPreviewClient.load(session, "m-north", "other-source"))
    }

    @Test
    fun plexSeekPreviewFramesAreItsChapterImages() = runBlocking {
        // The Plex session is built by hand from the server's user id and token, with no sign-in
        // step.
        val session = MediaServerSession(MediaServerProviderType.PLEX, plex.url, "4101", "viewer", "plex-server-viewer", "device-1", null)
        val source = BelvaLinSeekPreviewClient.load(session, "101")!!

        // The chapter at or before the position, whole: chapter 2 starts at 30:00.
        val frame = source.frameAt(1_900_000L)!!
        // 1_900_000 ms is 31:40, which is after chapter 2 starts at 30:00, so the frame takes
        // 1_800_000. One column by one row means the whole image is the frame.
        assertEquals(listOf(1_800_000L, 1L, 1L), listOf(frame.positionMs, frame.columns.toLong(), frame.rows.toLong()))
        assertTrue(frame.chapter)
        assertEquals("/library/media/9101/chapterImages/2", frame.url.toHttpUrl().encodedPath)
        // Chapter images are not cut to a fixed grid, so the test only requires an image that
        // decodes with a non-empty size.
        assertTrue(size(BelvaLinSeekPreviewClient.image(frame.url)).all { it > 0 })
    }
}
