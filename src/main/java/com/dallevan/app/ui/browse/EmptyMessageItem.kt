/*
 * Shows a fixed message string as a padded, secondary-coloured text line inside a lazy list item;
 * the class holds the message and its invoke operator draws it.
 */
package com.dallevan.app.ui.browse

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.textSecondary

private class EmptyMessageItem(
    private val emptyMessage: String,
) {
    /**
     * Uses the theme's bodyLarge style, with the screen's horizontal inset on the sides and 16 dp
     * above and below.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) = Text(
        text = emptyMessage,
        modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal, vertical = 16.dp),
        color = textSecondary,
        style = MaterialTheme.typography.bodyLarge,
    )
}
