package com.dallevan.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevan.app.R

/**
 * Renders the logo image at a height that scales with [size] (in sp),
 * keeping its aspect ratio.
 */
@Composable
fun ArcLogo(modifier: Modifier = Modifier, size: TextUnit = 24.sp) {
    Image(
        painter = painterResource(R.drawable.logo_arctv),
        contentDescription = "Arc TV",
        modifier = modifier.height(size.value.let { (it * LOGO_HEIGHT_PER_SP).dp }),
        contentScale = ContentScale.Fit,
    )
}

private const val LOGO_HEIGHT_PER_SP = 1.3f
