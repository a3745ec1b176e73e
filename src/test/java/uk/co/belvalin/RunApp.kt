/*
 * Drives one whole app run from a JUnit test. Any credentials are saved before launch, then
 * AppDriver launches the app and the run waits until the startup-loading tag disappears. show then
 * prints the screen's texts and writes a PNG. Click texts are handled in order: each is awaited,
 * clicked, given idle time and captured under a numbered file name. A started XtreamStandIn lives
 * for the whole run and is closed only after the app.
 */
package uk.co.belvalin

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import uk.co.belvalin.data.iptv.XtreamCredentialStore
import uk.co.belvalin.stubs.XtreamStandIn
import uk.co.belvalin.testing.AppDriver
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer

/**
 * Starts the app under Robolectric (the Android host here), as the README says: launches
 * MainActivity, lets startup finish, prints the texts on screen and writes target/belvalin-screen.png.
 * Settings (system properties): belvalin.run.standins=true signs in to an Xtream stand-in it starts;
 * belvalin.run.xtream=<server url> (with belvalin.run.username / belvalin.run.password) signs in to
 * that server instead; belvalin.run.click=<text>,<text> clicks those texts in turn, writing a
 * screenshot after each.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        val standIn = if (System.getProperty("belvalin.run.standins") == "true") XtreamStandIn().apply { start() } else null
        // A started XtreamStandIn takes precedence over belvalin.run.xtream. With neither set,
        // server is null and no credentials are saved.
        val server = standIn?.url ?: System.getProperty("belvalin.run.xtream")
        if (server != null) {
            runBlocking {
                // The save must finish before AppDriver.launch so startup can read the stored
                // account, which is why runBlocking waits for the suspend call. Username and
                // password properties win over the XtreamStandIn's own values.
                XtreamCredentialStore(RuntimeEnvironment.getApplication()).saveCredentials(
                    server,
                    System.getProperty("belvalin.run.username") ?: standIn?.username ?: "",
                    System.getProperty("belvalin.run.password") ?: standIn?.password ?: "",
                    markUsed = true,
                )
            }
        }
        // Native graphics sets itself up on first use; coroutine threads decoding images at once can hang or abort
        // that setup, so it runs here first, on the main thread: a small bitmap's pixels, a PNG and its decoding.
        val warmUp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        warmUp.copyPixelsToBuffer(ByteBuffer.allocate(warmUp.byteCount))
        val png = ByteArrayOutputStream().also { warmUp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        BitmapFactory.decodeByteArray(png, 0, png.size)
        val app = AppDriver.launch()
        app.waitUntil("startup to finish", 60_000) { app.findTag("startup-loading") == null }
        show(app, "belvalin-screen")
        // Example: belvalin.run.click="Movies, Search" clicks Movies and then Search (each
        // trimmed), writing belvalin-screen-1 and belvalin-screen-2. An unset property yields one
        // blank piece that the filter drops, so no clicks happen.
        System.getProperty("belvalin.run.click").orEmpty().split(',').filter { it.isNotBlank() }.forEachIndexed { index, text ->
            app.waitForText(text.trim())
            app.click(text.trim())
            app.idle(20)
            show(app, "belvalin-screen-${index + 1}")
        }
        app.close()
        standIn?.close()
    }

    /**
     * Idles the app first so the printed texts and the screenshot show a settled screen. distinct
     * collapses repeated texts, and the PNG goes under target, relative to the working directory.
     */
    private fun show(app: AppDriver, name: String) {
        app.idle(10)
        println("== On screen:")
        app.texts().distinct().forEach { println("  $it") }
        val file = File("target/$name.png")
        app.screenshot(file)
        println("== Screenshot: ${file.absolutePath}")
    }
}
