/*
 * Draws the loading placeholders for the home, rows and grid screens, plus static poster and
 * wide-frame placeholders. The three skeleton functions stack title bars and poster-sized boxes
 * sized from MangoDimens, and every animated block is a ShimmerBox. Each ShimmerBox runs its own
 * infinite alpha transition, so no shared animation state is passed between them.
 * PosterPlaceholder and WidePlaceholder paint a fixed half-transparent fill and do not animate.
 */
package com.dallevan.app.ui.components

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary

@Composable
fun HomeLoadingSkeleton(
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(mangoBackground),
        verticalArrangement = Arrangement.Top
    ) {
        // The zero-radius shape replaces ShimmerBox's default rounded corners, so this 520dp hero
        // block has square edges and spans the full width.
        ShimmerBox(
            modifier = Modifier
                .fillMaxWidth()
                .height(520.dp),
            shape = RoundedCornerShape(0.dp)
        )

        Spacer(modifier = Modifier.height(32.dp))

        // Each of the three rows is a 180x20dp title bar, a 14dp gap, then six poster-sized boxes.
        // This is the same structure RowsLoadingSkeleton repeats.
        repeat(3) {
            Column(
                modifier = Modifier.padding(bottom = MangoDimens.rowSpacing)
            ) {
                ShimmerBox(
                    modifier = Modifier
                        .padding(horizontal = MangoDimens.screenPaddingHorizontal)
                        .width(180.dp)
                        .height(20.dp)
                )

                Spacer(modifier = Modifier.height(14.dp))

                Row(
                    modifier = Modifier.padding(
                        horizontal = MangoDimens.screenPaddingHorizontal
                    ),
                    horizontalArrangement = Arrangement.spacedBy(
                        MangoDimens.cardSpacing
                    )
                ) {
                    repeat(6) {
                        ShimmerBox(
                            modifier = Modifier
                                .width(MangoDimens.posterWidth)
                                .height(MangoDimens.posterHeight)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Unlike HomeLoadingSkeleton there is no hero block. The top padding is the nav bar height plus
 * the content top padding, so the first row starts below that band. A rowCount of zero or less
 * makes repeat do nothing, leaving only the background.
 */
@Composable
fun RowsLoadingSkeleton(
    modifier: Modifier = Modifier,
    rowCount: Int = 4
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(mangoBackground)
            .padding(top = MangoDimens.navBarHeight + MangoDimens.contentTopPadding),
        verticalArrangement = Arrangement.Top
    ) {
        repeat(rowCount) {
            Column(
                modifier = Modifier.padding(bottom = MangoDimens.rowSpacing)
            ) {
                ShimmerBox(
                    modifier = Modifier
                        .padding(horizontal = MangoDimens.screenPaddingHorizontal)
                        .width(180.dp)
                        .height(20.dp)
                )

                Spacer(modifier = Modifier.height(14.dp))

                Row(
                    modifier = Modifier.padding(
                        horizontal = MangoDimens.screenPaddingHorizontal
                    ),
                    horizontalArrangement = Arrangement.spacedBy(
                        MangoDimens.cardSpacing
                    )
                ) {
                    repeat(6) {
                        ShimmerBox(
                            modifier = Modifier
                                .width(MangoDimens.posterWidth)
                                .height(MangoDimens.posterHeight)
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun GridLoadingSkeleton(
    screenTitle: String,
    modifier: Modifier = Modifier,
    rowCount: Int = 3
) {
    // BoxWithConstraints exposes maxWidth, which the card size below is derived from, so the grid
    // shrinks to the available width.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(mangoBackground)
    ) {
        // Seven cards per row must fit between the screen paddings
        val cardSize = ((maxWidth -
                (MangoDimens.screenPaddingHorizontal * 2) -
                (MangoDimens.cardSpacing * 6)) / 7f)
        // For example, with 960dp of width, 48dp side padding and 16dp spacing, cardSize is (960 -
        // 96 - 96) / 7 ≈ 109.7dp. With a 150dp posterWidth, scale is ≈ 0.73. The upper bound keeps
        // cards from growing past posterWidth on wide screens. The lower bound of 0.30 also covers
        // a zero or negative cardSize on very narrow widths, where the row may then be wider than
        // the space.
        val scale = (cardSize.value / MangoDimens.posterWidth.value)
            .coerceIn(0.30f, 1f)

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = MangoDimens.navBarHeight + MangoDimens.contentTopPadding),
            verticalArrangement = Arrangement.Top
        ) {
            // The real screen title is drawn as text rather than a shimmer bar, so it is visible
            // while the grid loads.
            Text(
                text = screenTitle,
                modifier = Modifier.padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical = 4.dp
                ),
                color = textPrimary,
                style = MaterialTheme.typography.displayMedium
            )

            // Each row gets half of rowSpacing above and below, so two neighbouring rows are
            // separated by a full rowSpacing.
            Row(
                modifier = Modifier.padding(
                    horizontal = MangoDimens.screenPaddingHorizontal,
                    vertical = (MangoDimens.rowSpacing / 2)
                ),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // These are three pill bars of fixed widths. RoundedCornerShape(50) means 50
                // percent corners, which gives the 30dp-high bars fully round ends.
                listOf(78.dp, 118.dp, 76.dp).forEach { width ->
                    ShimmerBox(
                        modifier = Modifier
                            .width(width)
                            .height(30.dp),
                        shape = RoundedCornerShape(50)
                    )
                }
            }

            repeat(rowCount) {
                Row(
                    modifier = Modifier.padding(
                        horizontal = MangoDimens.screenPaddingHorizontal,
                        vertical = (MangoDimens.rowSpacing / 2)
                    ),
                    horizontalArrangement = Arrangement.spacedBy(
                        MangoDimens.cardSpacing
                    )
                ) {
                    // The count of seven must match the divisor 7 and the six spacings in the
                    // cardSize formula. Change them together or the row no longer fits maxWidth.
                    // Height uses the same scale, so the poster aspect ratio is kept.
                    repeat(7) {
                        ShimmerBox(
                            modifier = Modifier
                                .width(MangoDimens.posterWidth * scale)
                                .height(MangoDimens.posterHeight * scale)
                        )
                    }
                }
            }
        }
    }
}

/**
 * Alpha rises from 0.35 to 0.65 over 900ms, then Reverse plays it back down, giving a steady pulse
 * rather than a jump. Because alpha is read during composition, the box recomposes on each
 * animation frame.
 */
@Composable
fun ShimmerBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(MangoDimens.cardCornerRadius)
) {
    val transition = rememberInfiniteTransition(label = "shimmer")
    val alpha by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.65f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 900),
            repeatMode = RepeatMode.Reverse
        ),
        label = "shimmerAlpha"
    )

    // clip comes before background, so the fill is cut to the shape. In the other order the
    // corners would paint as a plain rectangle.
    Box(
        modifier = modifier
            .clip(shape)
            .background(mangoSurfaceHigh.copy(alpha = alpha))
    )
}

/**
 * Unlike ShimmerBox this is static. The outer column is fixed to the scaled poster width, so the
 * two text bars below are measured against the same width as the poster.
 */
@Composable
fun PosterPlaceholder(
    scale: Float = 1f,
    modifier: Modifier = Modifier
) {
    val fill = mangoSurfaceHigh.copy(alpha = 0.5f)

    Column(
        modifier = modifier.width(MangoDimens.posterWidth * scale)
    ) {
        Box(
            modifier = Modifier
                .width(MangoDimens.posterWidth * scale)
                .height(MangoDimens.posterHeight * scale)
                .background(
                    fill,
                    RoundedCornerShape(MangoDimens.cardCornerRadius)
                )
        )

        // Smaller posters get a tighter gap. For example, scale 0.8 gives 6dp, while scale 0.85 or
        // above gives 8dp.
        Spacer(modifier = Modifier.height(if (scale < 0.85f) 6.dp else 8.dp))

        // This bar and the next are 70 and 32 percent of the scaled poster width. With a 150dp
        // poster at scale 1 they come out at 105dp and 48dp.
        Box(
            modifier = Modifier
                .width(MangoDimens.posterWidth * scale * 0.70f)
                .height(12.dp)
                .background(fill, RoundedCornerShape(4.dp))
        )

        Spacer(modifier = Modifier.height(5.dp))

        Box(
            modifier = Modifier
                .width(MangoDimens.posterWidth * scale * 0.32f)
                .height(9.dp)
                .background(fill, RoundedCornerShape(4.dp))
        )
    }
}

/**
 * Height is fixed at a 16:9 ratio of the given width; for example, 320dp wide gives 180dp tall.
 * Only width is passed in, so the height cannot be set separately.
 */
@Composable
fun WidePlaceholder(
    width: Dp,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 4.dp
) {
    val fill = mangoSurfaceHigh.copy(alpha = 0.5f)

    Box(
        modifier = modifier
            .width(width)
            .height(width * 9f / 16f)
            .background(fill, RoundedCornerShape(cornerRadius))
    )
}
