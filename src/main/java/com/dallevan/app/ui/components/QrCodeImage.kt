/*
 * Turns a string into a QR bitmap and shows it on a rounded white plate. The bitmap is cached
 * across recompositions.
 */
package com.dallevan.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

import com.dallevan.app.util.QrCodeGenerator

/**
 * Renders [content] as a QR code on a rounded white plate.
 */
@Composable
fun QrCodeImage(
    content: String,
    modifier: Modifier = Modifier,
    size: Int = 480,
) {
    // The cache is keyed on both content and size, so changing either rebuilds the bitmap.
    // Generation runs during composition.
    val bitmap = remember(content, size) { QrCodeGenerator.generate(content, size) }
    // Clip comes before the white background so the plate has rounded corners, and the 12 dp
    // padding leaves a white margin around the code.
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = "QR code linking to $content",
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White)
            .padding(12.dp),
    )
}
