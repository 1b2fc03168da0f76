package com.dallevan.app.ui.player

import android.graphics.Color
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.CaptionStyleCompat
import androidx.media3.ui.PlayerView

/**
 * AndroidView wrapper around the stock Media3 [PlayerView] with the
 * on-screen controller disabled.
 *
 * The subtitle view's size and foreground color are taken from
 * per-device preferences.
 */
@OptIn(UnstableApi::class)
@Composable
fun PlayerSurface(
    exoPlayer: ExoPlayer,
    modifier: Modifier = Modifier,
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT,
) {
    // The factory runs only when the view is first created, so later changes to exoPlayer or
    // resizeMode are not applied to this view.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                player = exoPlayer
                useController = false
                this.resizeMode = resizeMode

                // Subtitle preferences are read once here; changes show only after the view is
                // recreated.
                val size = DevicePlayerPrefs.subtitleSize(ctx)
                val color = DevicePlayerPrefs.subtitleColor(ctx)
                // subtitleView is nullable; when absent, size and style are skipped.
                subtitleView?.setFractionalTextSize(size.fraction)
                subtitleView?.setStyle(
                    CaptionStyleCompat(
                        color.argb,
                        Color.TRANSPARENT, // no fill under glyphs
                        Color.TRANSPARENT, // no box behind text
                        CaptionStyleCompat.EDGE_TYPE_OUTLINE,
                        Color.BLACK,
                        null, // typeface — inherit system default
                    )
                )
            }
        },
        modifier = modifier.fillMaxSize(),
    )
}
