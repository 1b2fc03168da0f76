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
internal class EmptyMessageContent(
    private val emptyMessage: String,
) : @Composable LazyItemScope.() -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Shares the horizontal screen padding used by the filter row, and the 32dp vertical
        // padding spaces the text from neighbouring items. itemScope is not used.
        Text(
            text = emptyMessage,
            modifier = Modifier.padding(
                horizontal = MangoDimens.screenPaddingHorizontal,
                vertical = 32.dp,
            ),
            color = textSecondary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
