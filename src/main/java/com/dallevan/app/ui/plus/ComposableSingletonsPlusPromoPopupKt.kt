/*
 * Holds one reusable composable lambda that draws an underlined "Don't show me again" label inside
 * a BoxScope, padded 12dp by 5dp, in the secondary text color and the labelMedium style.
 */
package com.dallevan.app.ui.plus

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.textSecondary

internal object ComposableSingletonsPlusPromoPopupKt {
    @JvmField
    val lambda1: @Composable BoxScope.() -> Unit = {
        Text(
            "Don't show me again",
            modifier = Modifier.padding(
                horizontal = 12.dp,
                vertical = 5.dp
            ),
            color = textSecondary,
            textDecoration = TextDecoration.Underline,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
