/*
 * Turns a Boolean toggle into a view-model call that enables or disables this addon by its
 * manifest URL.
 */
package com.dallevan.app.ui.settings

import com.dallevan.app.data.model.InstalledAddon

internal class AddonEnabledSetter(
    private val viewModel: AddonsViewModel,
    private val addon: InstalledAddon,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        viewModel.setEnabled(addon.manifestUrl, enabled)
    }
}
