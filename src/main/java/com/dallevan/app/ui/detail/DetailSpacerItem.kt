/*
 * Inserts an empty vertical gap into a lazy list, shorter when compact is true.
 */
package com.dallevan.app.ui.detail

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being a LazyItemScope extension, it can only be called inside a lazy list item block.
 */
@Composable
internal fun LazyItemScope.DetailSpacerItem(
    compact: Boolean,
) {
    Spacer(Modifier.height(if (compact) 16.dp else 48.dp))
}
