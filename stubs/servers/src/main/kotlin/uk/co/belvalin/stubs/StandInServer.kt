// Stand-in base: a small HTTP server on this machine (127.0.0.1) for the servers the app talks to and that
// can't be had here. Each stand-in answers only the requests the app's clients make, from its data files.
package uk.co.belvalin.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import javax.imageio.ImageIO

abstract class StandInServer(port: Int = 0) : Closeable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The base address, without a trailing slash: http://127.0.0.1:<port> */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    /** Answers one request; [Request.respond] must be called. */
    protected abstract fun handle(request: Request)

    fun start(): StandInServer {
        server.createContext("/") { exchange ->
            try {
                handle(Request(exchange))
            } catch (error: Exception) {
                runCatching { Request(exchange).respond(500, error.toString()) }
            } finally {
                exchange.close()
            }
        }
        server.start()
        return this
    }

    override fun close() = server.stop(0)

    class Request(val exchange: HttpExchange) {
        val method: String get() = exchange.requestMethod
        val path: String get() = exchange.requestURI.path
        val query: Map<String, String> by lazy { parseForm(exchange.requestURI.rawQuery) }
        val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }
        fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

        fun respond(status: Int, body: String, contentType: String = "application/json") =
            respond(status, body.toByteArray(Charsets.UTF_8), contentType)

        fun respond(status: Int, body: ByteArray, contentType: String) {
            exchange.responseHeaders.set("Content-Type", contentType)
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
        }
    }

    companion object {
        fun parseForm(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val name = pair.substringBefore('=')
                val value = pair.substringAfter('=', "")
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }

        /** The text of a data file in this module's resources. */
        fun resource(path: String): String =
            requireNotNull(StandInServer::class.java.getResourceAsStream("/$path")) { "no data file $path" }
                .use { it.readBytes().toString(Charsets.UTF_8) }

        /**
         * A generated picture in [format] (png, jpg) for the image paths: [width] x [height] in tiles of
         * [tileWidth] x [tileHeight], row by row, each filled with the RGB colour [colour] gives for its
         * index; a plain picture is one tile.
         */
        fun image(
            width: Int, height: Int, format: String, tileWidth: Int = width, tileHeight: Int = height, colour: (Int) -> Int = { 0 },
        ): ByteArray {
            val picture = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            val graphics = picture.createGraphics()
            val columns = width / tileWidth
            for (index in 0 until columns * (height / tileHeight)) {
                graphics.color = Color(colour(index))
                graphics.fillRect(index % columns * tileWidth, index / columns * tileHeight, tileWidth, tileHeight)
            }
            graphics.dispose()
            return ByteArrayOutputStream().also { ImageIO.write(picture, format, it) }.toByteArray()
        }

        /** A grey for [index], so neighbouring indexes differ. */
        fun shade(index: Int): Int = (index * 47 % 200 + 40) * 0x010101
    }
}
