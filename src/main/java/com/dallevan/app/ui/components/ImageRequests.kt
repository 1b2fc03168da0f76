package com.dallevan.app.ui.components

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import coil.request.ImageRequest

/** Opaque RGB_565 bitmaps use less memory than the default ARGB_8888 config. */
@Composable
fun rememberOpaqueImageRequest(data: String?): ImageRequest {
    val context = LocalContext.current
    // Keyed only on data, so recompositions with the same string reuse one request.
    return remember(data) {
        ImageRequest.Builder(context)
            .data(data)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build()
    }
}
