/*
 * Defines the app's text styles and a Typography.scaled extension that multiplies font sizes by a
 * factor, with a floor, and keeps line heights in proportion. scaled sends each of the fifteen
 * slots it names through a local scaleStyle helper; unspecified sizes or heights pass through
 * unchanged.
 */
package com.dallevan.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlin.math.min

/**
 * One family shared by every style below, so changing it here changes all of them.
 */
private val MangoFontFamily = FontFamily.SansSerif

/**
 * Sets eleven slots; displaySmall, headlineMedium, titleSmall and bodySmall keep the Typography
 * constructor's defaults. The label styles set no lineHeight, so scaled leaves their heights
 * unspecified.
 */
val MangoTypography = Typography(
    displayLarge = TextStyle(
        fontSize = 54.sp,
        fontWeight = FontWeight.Black,
        fontFamily = MangoFontFamily,
        letterSpacing = (-0.5).sp,
        lineHeight = 60.sp
    ),
    displayMedium = TextStyle(
        fontSize = 40.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = MangoFontFamily,
        letterSpacing = (-0.25).sp,
        lineHeight = 46.sp
    ),
    headlineLarge = TextStyle(
        fontSize = 24.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = MangoFontFamily,
        lineHeight = 30.sp
    ),
    headlineSmall = TextStyle(
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = MangoFontFamily,
        lineHeight = 26.sp
    ),
    titleLarge = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MangoFontFamily,
        lineHeight = 24.sp
    ),
    titleMedium = TextStyle(
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MangoFontFamily,
        lineHeight = 22.sp
    ),
    bodyLarge = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = MangoFontFamily,
        letterSpacing = 0.15.sp,
        lineHeight = 25.sp
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = MangoFontFamily,
        lineHeight = 21.sp
    ),
    labelLarge = TextStyle(
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = MangoFontFamily,
        letterSpacing = 0.3.sp
    ),
    labelMedium = TextStyle(
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = MangoFontFamily,
        letterSpacing = 0.2.sp
    ),
    labelSmall = TextStyle(
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = MangoFontFamily,
        letterSpacing = 0.5.sp
    )
)

/**
 * Returns a copy of [Typography] with every specified `fontSize` multiplied by [factor].
 * The scaled size never drops below [minSp], or below the original size if that is
 * already smaller than [minSp]. A specified `lineHeight` scales by the same ratio.
 */
fun Typography.scaled(factor: Float, minSp: Float = 10f): Typography {
    // Declared inside scaled so it captures factor and minSp, and is applied to each slot in turn.
    fun TextStyle.scaleStyle(): TextStyle {
        val newSize = if (fontSize.isUnspecified) {
            fontSize
        } else {
            // The floor is min(size, minSp), so text never shrinks below minSp or its own size,
            // whichever is smaller. With factor 0.8 and minSp 10: 15sp gives max(12, 10) = 12sp,
            // 12sp gives max(9.6, 10) = 10sp, and 8sp gives max(6.4, 8) = 8sp.
            max(fontSize.value * factor, min(fontSize.value, minSp)).sp
        }
        return copy(
            fontSize = newSize,
            lineHeight = if (lineHeight.isUnspecified || fontSize.isUnspecified) {
                // Height follows the actual size ratio rather than factor, so a floored size keeps
                // a taller height: lineHeight 25sp on 17sp, scaled to 13.6sp, becomes 20sp.
                lineHeight
            } else {
                (lineHeight.value * (newSize.value / fontSize.value)).sp
            }
        )
    }
    // Only the slots named here are rebuilt; any other field of the receiver passes through copy
    // unchanged.
    return copy(
        displayLarge = displayLarge.scaleStyle(),
        displayMedium = displayMedium.scaleStyle(),
        displaySmall = displaySmall.scaleStyle(),
        headlineLarge = headlineLarge.scaleStyle(),
        headlineMedium = headlineMedium.scaleStyle(),
        headlineSmall = headlineSmall.scaleStyle(),
        titleLarge = titleLarge.scaleStyle(),
        titleMedium = titleMedium.scaleStyle(),
        titleSmall = titleSmall.scaleStyle(),
        bodyLarge = bodyLarge.scaleStyle(),
        bodyMedium = bodyMedium.scaleStyle(),
        bodySmall = bodySmall.scaleStyle(),
        labelLarge = labelLarge.scaleStyle(),
        labelMedium = labelMedium.scaleStyle(),
        labelSmall = labelSmall.scaleStyle()
    )
}
