package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.dallevan.app.data.model.InstalledAddon

/**
 * Per-row content of the addon list. `remember(viewModel, addon)` keeps
 * the row's callbacks stable until the view model or the addon changes.
 */
internal class AddonItemContent(
    private val items: List<InstalledAddon>,
    private val firstAddonFocus: FocusRequester?,
    private val sidebarFocusRequester: FocusRequester,
    private val viewModel: AddonsViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val addon = items[index]
        // Only the first row gets the shared focus requester; every other row gets its own, so
        // focus lands on the first addon.
        val rowFocus = (if (index == 0) firstAddonFocus else null) ?: remember { FocusRequester() }
        // Keyed on both view model and addon, so the lambda is rebuilt when either changes and
        // never calls with a stale manifest URL.
        val onSetEnabled = remember(viewModel, addon) {
            { enabled: Boolean -> viewModel.setEnabled(addon.manifestUrl, enabled) }
        }
        val onRemove = remember(viewModel, addon) {
            { viewModel.remove(addon.manifestUrl) }
        }
        AddonRow(
            addon = addon,
            focusRequester = rowFocus,
            // The first row's "up" goes to the sidebar, as in AddonsSettingsContent.
            upFocusRequester = if (index == 0) sidebarFocusRequester else null,
            onToggle = onSetEnabled,
            onRemove = onRemove,
        )
    }
}
