/*
 * Keeps at most four decoded backdrop images in least-recently-used order, capped at 16 MiB in
 * total, alongside a backdrop metadata cache.
 */
package uk.co.belvalin.ui.home

import coil3.Image
import uk.co.belvalin.data.iptv.XtreamEpgProgramme

internal class BelvaLinHomeSceneMemory {
    val metadata = BelvaLinHomeBackdropCache()
    private val images = LinkedHashMap<String, BelvaLinDecodedBackdrop>(4, 0.75f, true)
    fun image(key: String) = images[key]
    /**
     * A television image is valid only while its programme's expiry has not passed.
     */
    fun televisionImage(key: String): BelvaLinDecodedBackdrop? = image(key)
        ?.takeIf { it.programme != null && System.currentTimeMillis() / 1_000L < it.validUntilSeconds }
    fun rememberImage(key: String, image: Image, url: String, programme: XtreamEpgProgramme? = null) {
        // shl binds tighter than >, so images over 16 MiB are never stored.
        if (image.size > 16L shl 20) return
        // Expiry is the sooner of the programme end or 300 s from now, and never for images
        // without a programme.
        val expires = programme?.let { minOf(it.endEpochSeconds, System.currentTimeMillis() / 1_000L + 300L) }
            ?: Long.MAX_VALUE
        images[key] = BelvaLinDecodedBackdrop(image, url, programme, expires)
        // Eviction starts with the least recently used image until both the count and total-size
        // limits hold.
        while (images.size > 4 || images.values.sumOf { it.image.size } > 16L shl 20)
            images.remove(images.keys.first())
    }
}
