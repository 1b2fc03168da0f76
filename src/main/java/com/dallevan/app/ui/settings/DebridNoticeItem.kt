package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * An item of the addons settings list.
 * Renders the debrid notice; its help link opens the debrid help.
 */
internal class DebridNoticeItem(
    private val helpLinkFocus: FocusRequester,
    private val firstAddonFocus: FocusRequester,
    private val showDebridHelp: MutableState<Boolean>,
) {
    @Composable operator fun invoke(scope: LazyItemScope) {
        // The help link only sets showDebridHelp to true; nothing here sets it back to false.
        DebridNotice({ showDebridHelp.value = true }, helpLinkFocus, firstAddonFocus)
    }
}
