/*
 * Draws the screen title as a lazy list item, using the theme's primary text color and
 * display-medium type, with horizontal padding that matches the rest of the screen.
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
import com.dallevan.app.ui.theme.textPrimary

@Composable
internal fun LazyItemScope.ScreenTitleHeader(screenTitle: String) {
    Text(
        text = screenTitle,
        modifier = Modifier.padding(horizontal = MangoDimens.screenPaddingHorizontal, vertical = 4.dp),
        color = textPrimary,
        style = MaterialTheme.typography.displayMedium,
    )
}
