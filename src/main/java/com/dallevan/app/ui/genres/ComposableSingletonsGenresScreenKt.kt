package com.dallevan.app.ui.genres

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A top-level val is created once, so every use shares this one lambda instance.
 */
object ComposableSingletonsGenresScreenKt {

    // Lazy list item that only adds 24dp of vertical space.
    internal val lambda1: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
