/*
 * Builds ExoPlayer renderers with extension renderers switched off in the default lists, then
 * appends an FFmpeg audio renderer after the built-in audio renderers. Video gets no FFmpeg
 * renderer, so video decoding stays with MediaCodec.
 */
package uk.co.belvalin.ui.home

import android.content.Context
import android.os.Handler
import androidx.media3.decoder.ffmpeg.FfmpegAudioRenderer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

/** Hardware and platform MediaCodec decoding remains first. FFmpeg only joins after every core fallback. */
class BelvaLinRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    init {
        // Extension mode OFF keeps the base class from placing extension renderers itself, so the
        // only FFmpeg renderer is the one added below.
        setExtensionRendererMode(EXTENSION_RENDERER_MODE_OFF)
        // Lets a MediaCodec renderer try the next matching decoder when the first one fails to
        // initialise.
        setEnableDecoderFallback(true)
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>,
    ) {
        // Passes OFF instead of the incoming mode, so the default video list gets no extension
        // renderers whatever mode is set.
        super.buildVideoRenderers(
            context,
            EXTENSION_RENDERER_MODE_OFF,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedVideoJoiningTimeMs,
            out,
        )
    }

    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>,
    ) {
        super.buildAudioRenderers(
            context,
            EXTENSION_RENDERER_MODE_OFF,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out,
        )
        // Added last so it follows every core audio renderer in the list, and it shares the same
        // audio sink and event listener.
        out.add(
            FfmpegAudioRenderer(
                eventHandler,
                eventListener,
                audioSink,
            ),
        )
    }
}
