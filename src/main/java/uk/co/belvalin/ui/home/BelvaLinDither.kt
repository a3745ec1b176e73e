/*
 * Provides a modifier that paints a faint noise texture over a composable's content. The texture
 * is built once, lazily, and every modified element reuses it.
 */
package uk.co.belvalin.ui.home

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Paint
import android.graphics.Shader
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.nativeCanvas
import kotlin.random.Random

// Tiled 128x128 texture of faint white or black pixels, drawn over the content.
private val belvaLinDitherPaint by lazy {
    // Fixed seed gives the same pattern on every run.
    val random = Random(19784)
    val pixels = IntArray(128 * 128) {
        // White pixels get alpha 0–2 and black ones 0–8 out of 255, placed in the top byte.
        val light = random.nextBoolean()
        (if (light) 0xFFFFFF else 0) or (random.nextInt(0, if (light) 3 else 9) shl 24)
    }
    val bitmap = Bitmap.createBitmap(pixels, 128, 128, Bitmap.Config.ARGB_8888)
    Paint().apply {
        shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
    }
}

fun Modifier.belvaLinDither(): Modifier = drawWithCache {
    val paint = belvaLinDitherPaint
    // Noise is drawn after the content so it sits on top, covering the whole size with the
    // 128-pixel tile repeated.
    onDrawWithContent {
        drawContent()
        drawContext.canvas.nativeCanvas.drawRect(
            0f, 0f, size.width, size.height, paint,
        )
    }
}
