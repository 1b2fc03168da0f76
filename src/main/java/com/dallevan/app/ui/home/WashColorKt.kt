/*
 * Derives an accent colour from a backdrop: backdropWashColor loads the image at 32×18 through
 * Coil, reads its pixels and hands them to washColor, which blends the colourful ones into one
 * hue. Results are memoised per URL in two process-wide concurrent maps.
 */
package com.dallevan.app.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.ui.graphics.Color
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException

private const val MIN_SHARE = 0.04f

private const val SAMPLE_W = 32
private const val SAMPLE_H = 18

/**
 * Per-URL caches: a colour found, or the URL marked as having none; failures land in neither, so
 * they are retried.
 */
private val washColors = ConcurrentHashMap<String, Color>()
private val noColour = ConcurrentHashMap.newKeySet<String>()

/**
 * Saturation² weighted mean of the opaque, plausible-luminance RGB samples, rescaled to a fixed peak so
 * a dim-but-colourful backdrop is still a colour. Null when the frame is grey/dim/near-blank.
 */
fun washColor(pixels: IntArray): Color? {
    var r = 0.0
    var g = 0.0
    var b = 0.0
    var weight = 0.0
    var samples = 0
    for (c in pixels) {
        // Pixels with alpha below 200 are skipped and do not count as samples.
        if ((c ushr 24) and 0xFF < 200) continue
        val pr = (c shr 16) and 0xFF
        val pg = (c shr 8) and 0xFF
        val pb = c and 0xFF
        samples++
        val bright = maxOf(pr, maxOf(pg, pb))
        val dark = minOf(pr, minOf(pg, pb))
        // Counted but unweighted: near-black (max below 40) or near-white (min above 225) pixels
        // lower the mean weight.
        if (bright < 40 || dark > 225) continue
        val lum = bright / 255.0
        val sat = (bright - dark) / bright.toDouble()
        // Example: (200,100,100) gives sat 0.5, lum about 0.78, weight about 0.20.
        val w = sat * sat * lum
        r += pr * w
        g += pg * w
        b += pb * w
        weight += w
    }
    // Null when there are no opaque samples or the mean weight per sample is under 0.01.
    if (samples == 0 || weight / samples < 0.01f) return null
    val tr = r / weight
    val tg = g / weight
    val tb = b / weight
    val peak = maxOf(tr, maxOf(tg, tb))
    if (peak < 1.0) return null
    // Scales so the strongest channel reaches 200; mean (100,50,50) becomes (200,100,100).
    val scale = 200.0 / peak
    return Color(
        (minOf(255.0, tr * scale) / 255.0).toFloat(),
        (minOf(255.0, tg * scale) / 255.0).toFloat(),
        (minOf(255.0, tb * scale) / 255.0).toFloat(),
    )
}

/**
 * Wash colour for a backdrop image, loaded at a small sample size and averaged. Memoised per URL;
 * null when colourless or when the request fails.
 */
suspend fun backdropWashColor(context: Context, url: String): Color? {
    washColors[url]?.let { return it }
    if (url in noColour) return null
    return try {
        val request = ImageRequest.Builder(context)
            .data(url)
            .size(SAMPLE_W, SAMPLE_H)
            .allowHardware(false)
            .build()
        val result = Coil.imageLoader(context).execute(request)
        // Non-success or non-bitmap results return null without being cached.
        val bitmap = ((result as? SuccessResult)?.drawable as? BitmapDrawable)?.bitmap ?: return null
        val pixels = IntArray(SAMPLE_W * SAMPLE_H)
        Bitmap.createScaledBitmap(bitmap, SAMPLE_W, SAMPLE_H, true)
            .getPixels(pixels, 0, SAMPLE_W, 0, 0, SAMPLE_W, SAMPLE_H)
        washColor(pixels).also {
            if (it != null) washColors[url] = it else noColour += url
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not turned into a null result.
        throw e
    } catch (e: Exception) {
        null
    }
}
