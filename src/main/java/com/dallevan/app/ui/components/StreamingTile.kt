package com.dallevan.app.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevan.app.data.model.Content
import com.dallevan.app.ui.home.STREAMING_LOGOS
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.MangoMotion
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.sin

/**
 * The width formula assumes this many tiles and one fewer gap between them.
 */
private const val TILES_ACROSS = 5

private enum class LogoTint { White, Black }

/**
 * Per-platform brand recipe. Logos render natively by default; [tint] recolours
 * the glyph (all-white or all-black). `null` means render with the logo's own
 * colours. The glow fades from [rest] to [hover] opacity as the tile gains focus.
 */
private class Brand(
    val bg: Color,
    /** Angle of the backdrop gradient, if any, with its colour stops. */
    val gradientAngle: Float? = null,
    val gradient: List<Pair<Float, Color>> = emptyList(),
    /** Optional recolour of the logo. */
    val tint: LogoTint? = null,
    val glow: Color,
    val hover: Float,
    val rest: Float,
)

/**
 * ORs in a fully opaque alpha byte, so hex must be a 24-bit RGB value.
 */
private fun rgb(hex: Long) = Color(0xFF000000L or hex)

/**
 * Keys must match content ids after the streaming: prefix is stripped. Values are bg, gradient
 * angle, gradient stops, tint, glow, hover alpha and rest alpha, in that order.
 */
private val BRANDS: Map<String, Brand> = mapOf(
    "netflix" to Brand(Color.Black, null, emptyList(), null, Color(0xFFE50914), 0.55f, 0.12f),
    "disney" to Brand(
        rgb(0x003F4F), 175f,
        listOf(0f to rgb(0x011828), 0.35f to rgb(0x002F3D), 0.7f to rgb(0x015E70), 0.88f to rgb(0x0098A5), 1f to rgb(0x2BBCC1)),
        null, Color(0xFF1EBEC8), 0.55f, 0.14f,
    ),
    "prime" to Brand(
        rgb(0x1D2547), 80f,
        listOf(
            0f to rgb(0x141721), 0.30f to rgb(0x1D2547), 0.52f to rgb(0x294071),
            0.80f to rgb(0x346B9F), 1f to rgb(0x4089C0),
        ),
        LogoTint.White, Color(0xFF4089C0), 0.60f, 0.24f,
    ),
    "max" to Brand(Color.White, null, emptyList(), null, Color(0xFF8C5AFF), 0.50f, 0.26f),
    "apple" to Brand(Color.Black, null, emptyList(), null, Color(0xFFBEBECD), 0.40f, 0.16f),
    // Transparent logos → white over the brand colour.
    "paramount" to Brand(rgb(0x0064FF), null, emptyList(), LogoTint.White, Color(0xFF0064FF), 0.60f, 0.28f),
    "hulu" to Brand(rgb(0x1CE783), null, emptyList(), LogoTint.White, Color(0xFF1CE783), 0.50f, 0.12f),
    "peacock" to Brand(Color.Black, null, emptyList(), null, Color(0xFFFFBE28), 0.40f, 0.12f),
    "crunchyroll" to Brand(rgb(0xF47521), null, emptyList(), LogoTint.White, Color(0xFFF47521), 0.60f, 0.16f),
    "skyshowtime" to Brand(
        rgb(0x4A38E6), 135f,
        listOf(0f to rgb(0x6A3DF0), 1f to rgb(0x2B2FE0)),
        null, Color(0xFF6A3DF0), 0.60f, 0.30f,
    ),
    "britbox" to Brand(rgb(0x0D273D), null, emptyList(), null, Color(0xFF78BEEB), 0.50f, 0.16f),
    // itvx card is a light field: dark artwork on the yellow.
    "itvx" to Brand(rgb(0xDFEB55), null, emptyList(), LogoTint.Black, Color(0xFFDFEB55), 0.50f, 0.12f),
    "iplayer" to Brand(Color.Black, null, emptyList(), null, Color(0xFFFF4696), 0.50f, 0.16f),
    "sky" to Brand(Color.White, null, emptyList(), null, Color(0xFFA05AFF), 0.50f, 0.24f),
    "discovery" to Brand(Color.Black, null, emptyList(), null, Color(0xFFFF963C), 0.50f, 0.14f),
    "shudder" to Brand(Color.Black, null, emptyList(), null, Color(0xFFDC141E), 0.55f, 0.12f),
    "channel4" to Brand(Color.Black, null, emptyList(), null, Color(0xFFAAFF8C), 0.45f, 0.10f),
)

/**
 * Glass watch tile for a streaming platform: brand gradient wash, a diagonal
 * light sweep, a soft radial glare, a faint glass field, and a top-lit inner
 * hairline. On focus the brand-coloured halo brightens and the tile rises.
 */
@Composable
fun StreamingTile(
    content: Content,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    // Scales the spacing between tiles in the row.
    scale: Float = 1f,
    width: Dp? = null,
) {
    // The prefix is stripped only when present. Any id that matches no key gets no brand and no
    // logo.
    val platformId = content.id.removePrefix("streaming:")
    // A null brand means a black container, a translucent white halo, no gradient wash and no logo
    // tint.
    val brand = BRANDS[platformId]
    val logo = STREAMING_LOGOS[platformId]
    var focused by remember { mutableStateOf(false) }
    // One focus-depth driver for the glow, the lift and the label colour.
    val depth by animateFloatAsState(
        if (focused) 1f else 0f,
        MangoMotion.focusTween,
        label = "tileFocus",
    )

    // An explicit width replaces the screen width in the fit calculation.
    val screenWidth = width ?: LocalConfiguration.current.screenWidthDp.dp
    // Width from the scaled row spacing so the row of tiles fits the screen.
    val rowSpacing = MangoDimens.cardSpacing * scale
    // The tile width divides what remains after both screen paddings and four gaps. With a 960dp
    // width, 48dp padding and 16dp spacing, that is (960−96−64)/5 = 160dp.
    val tileWidth = (
        screenWidth - MangoDimens.screenPaddingHorizontal * 2 - rowSpacing * (TILES_ACROSS - 1)
        ) / TILES_ACROSS
    // Keeps the continue-watching card's aspect ratio at any tile width.
    val tileHeight = tileWidth * (MangoDimens.continueWatchingHeight / MangoDimens.continueWatchingWidth)
    val cornerRadius = 14.dp
    val shape = RoundedCornerShape(cornerRadius)
    val glowColor = brand?.glow ?: Color.White.copy(alpha = 0.25f)
    // Halo opacity moves from the brand's rest value to its hover value on focus.
    val glowAlpha = brand?.let { it.rest + (it.hover - it.rest) * depth }
        ?: (0.12f + 0.13f * depth)

    // The column is fixed to the tile width so the label below truncates at the tile's edge.
    Column(
        modifier = modifier.width(tileWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The focus surface owns exactly the tile box; the halo is drawn
        // behind it inside the same box.
        Box(
            modifier = Modifier
                .width(tileWidth)
                .height(tileHeight)
                .drawBehind {
                    // Gaussian falloff over nine stops, squashed vertically
                    // into an ellipse under the tile's bottom edge.
                    val center = Offset(size.width / 2f, size.height - 4.dp.toPx())
                    val radius = size.width * 0.62f
                    // Peak is boosted 10% and clamped to 1. A hover value of 0.55 gives 0.605 at
                    // the centre.
                    val peak = (1.1f * glowAlpha).coerceIn(0f, 1f)
                    val stops = Array(9) { i ->
                        val t = i / 8f
                        // The last stop is forced to 0 because exp(-4) is still about 0.018, which
                        // would leave a visible rim at the edge. The t=0.5 stop gets exp(-1)≈0.37
                        // of peak.
                        t to glowColor.copy(alpha = if (i == 8) 0f else exp(-4f * t * t) * peak)
                    }
                    // Scaling by 0.42 around the centre turns the circle into an ellipse about
                    // 1.24 tile widths wide and 0.52 tall. The unscaled radius is 0.62 tile
                    // widths.
                    scale(scaleX = 1f, scaleY = 0.42f, pivot = center) {
                        drawCircle(
                            brush = Brush.radialGradient(
                                *stops,
                                center = center,
                                radius = radius,
                            ),
                            radius = radius,
                            center = center,
                        )
                    }
                }
                .drawWithContent {
                    // The tile rises on focus; the lift is paint-only, so no
                    // layout work happens per frame.
                    translate(top = -6.dp.toPx() * depth) { this@drawWithContent.drawContent() }
                },
        ) {
            // The halo comes from this Box's drawBehind, so the surface's own glow is switched
            // off. The surface's focus callback is the only thing that updates focused.
            TvFocusSurface(
                onClick = onClick,
                modifier = Modifier.width(tileWidth).height(tileHeight),
                shape = shape,
                focusedScale = 1.05f,
                containerColor = brand?.bg ?: Color.Black,
                focusRequester = requester,
                glow = false,
                onFocusChanged = {
                    focused = it
                    onFocusChanged(it)
                },
            ) {
                // ── surface fills + rim, via drawBehind (zero composition cost)
                Box(
                    modifier = Modifier.fillMaxSize().drawBehind {
                        // The wash is painted only when both an angle and stops exist. Otherwise
                        // the container's flat bg colour shows through.
                        if (brand?.gradientAngle != null && brand.gradient.isNotEmpty()) {
                            drawRect(cssLinearGradient(brand.gradientAngle, brand.gradient, size))
                        }
                        // The glass layers are painted over the gradient, so they tint whatever
                        // the brand wash left.
                        drawGlass(cornerRadius.toPx())
                    },
                )

                // ── logo: native full colour by default, tinted where the
                //    brand's recipe calls for all-white / black artwork
                if (logo != null) {
                    // The tint blend mode defaults to SrcIn, so every opaque logo pixel becomes
                    // solid white or black while its alpha is kept.
                    val tintFilter = when (brand?.tint) {
                        LogoTint.White -> ColorFilter.tint(Color.White)
                        LogoTint.Black -> ColorFilter.tint(Color.Black)
                        null -> null
                    }
                    // The padding leaves the logo a box of 64% of the tile width and 72% of its
                    // height, fitted without cropping.
                    Image(
                        painter = painterResource(logo),
                        contentDescription = content.title,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(
                                horizontal = tileWidth * 0.18f,
                                vertical = tileHeight * 0.14f,
                            ),
                        contentScale = ContentScale.Fit,
                        colorFilter = tintFilter,
                    )
                } else {
                    Text(
                        text = content.title,
                        modifier = Modifier.align(Alignment.Center).padding(horizontal = 10.dp),
                        color = Color.White,
                        fontSize = (tileWidth.value * 0.11f).sp,
                        fontWeight = FontWeight.ExtraBold,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Text(
            text = content.title,
            color = if (focused) TextPrimary else TextSecondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * A `linear-gradient(<angle>deg, c1 p1%, c2 p2%, ...)` brush, computed the way
 * CSS does: 0deg points up, the gradient line is projected across the box,
 * and stops sit at the fraction along that line.
 */
private fun cssLinearGradient(
    angleDeg: Float,
    colorStops: List<Pair<Float, Color>>,
    size: Size,
): Brush {
    val theta = Math.toRadians(angleDeg.toDouble())
    val dx = sin(theta).toFloat()
    val dy = (-cos(theta)).toFloat()
    // The y term is negated because screen y grows downward while 0deg points up. The span is the
    // length of the CSS gradient line, so the first and last stops land on the corners. For
    // example, 90deg on a 100×50 box gives dx=1, dy=0 and span=100, running from the left edge to
    // the right edge. 45deg on the same box gives span≈70.7+35.4=106.1.
    val span = abs(size.width * dx) + abs(size.height * dy)
    val center = Offset(size.width / 2f, size.height / 2f)
    val start = Offset(center.x - dx * span / 2f, center.y - dy * span / 2f)
    val end = Offset(center.x + dx * span / 2f, center.y + dy * span / 2f)
    return Brush.linearGradient(*colorStops.toTypedArray(), start = start, end = end)
}

/** Glass field, soft glare, and a top-lit inner hairline — paint only. */
private fun DrawScope.drawGlass(cornerRadius: Float) {
    val light = Color.White

    // Soft radial glare off the top edge, fading to nothing by 55%.
    val glareX = size.width * 0.18f
    // The radius reaches the far bottom corner from a glare centre 18% along the top edge. Since
    // the glare fades out at 0.55, it covers just over half of that distance.
    drawRect(
        Brush.radialGradient(
            0f to light.copy(alpha = 0.26f),
            0.55f to light.copy(alpha = 0.0f),
            1f to light.copy(alpha = 0.0f),
            center = Offset(glareX, 0f),
            radius = hypot(size.width - glareX, size.height),
        ),
    )

    // Diagonal light sweep.
    drawRect(
        cssLinearGradient(
            115f,
            listOf(
                0f to light.copy(alpha = 0f),
                0.32f to light.copy(alpha = 0f),
                0.44f to light.copy(alpha = 0.10f),
                0.56f to light.copy(alpha = 0f),
                1f to light.copy(alpha = 0f),
            ),
            size,
        ),
    )

    // A faint glass field: light at the top, slightly darker at the bottom.
    drawRect(
        brush = Brush.verticalGradient(listOf(light.copy(alpha = 0.06f), Color.Black.copy(alpha = 0.14f))),
    )

    // Top-lit glass rim: bright lip at the top edge, faint line elsewhere.
    val rim = 1.dp.toPx()
    // The stroke straddles its path, so insetting by half the rim keeps the whole line inside the
    // tile bounds.
    drawRoundRect(
        brush = Brush.verticalGradient(
            0f to light.copy(alpha = 0.45f),
            0.25f to light.copy(alpha = 0.08f),
            1f to light.copy(alpha = 0.08f),
        ),
        topLeft = Offset(rim / 2f, rim / 2f),
        size = Size(size.width - rim, size.height - rim),
        cornerRadius = CornerRadius(cornerRadius, cornerRadius),
        style = Stroke(width = rim),
    )
}
