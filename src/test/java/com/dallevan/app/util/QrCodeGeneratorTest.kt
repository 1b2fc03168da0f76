/*
 * Generates a QR bitmap with QrCodeGenerator, reads its pixels back and decodes them with ZXing,
 * expecting the original text.
 */
package com.dallevan.app.util

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QrCodeGeneratorTest {

    @Test
    fun generatedCodeDecodesBackToItsContent() {
        val content = "https://tv-proxy.example/activate?code=AB12-CD34"
        val bitmap = QrCodeGenerator.generate(content, 480)

        val pixels = IntArray(bitmap.width * bitmap.height)
        // Copies the bitmap row by row into ARGB ints, the form that RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)))

        assertEquals(content, decoded.text)
    }
}
