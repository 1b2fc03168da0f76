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

/**
 * 列表为空时的占位文案。
 */
@Composable
internal fun RowsBrowseServiceEmpty(emptyMessage: String?) {
        // Shares the horizontal screen padding used by the filter row, and the 32dp vertical
        // padding spaces the text from neighbouring items.
        Text(
            text = emptyMessage.orEmpty(),
            modifier = Modifier.padding(
                horizontal = MangoDimens.screenPaddingHorizontal,
                vertical = 32.dp,
            ),
            color = textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
}
