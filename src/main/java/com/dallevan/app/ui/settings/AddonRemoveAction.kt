/*
 * Wraps removal of one addon as a no-argument callback that passes its manifest URL to the view
 * model.
 */
package com.dallevan.app.ui.settings

import com.dallevan.app.data.model.InstalledAddon

internal class AddonRemoveAction(
    private val viewModel: AddonsViewModel,
    private val addon: InstalledAddon,
) : () -> Unit {
    override fun invoke() {
        viewModel.remove(addon.manifestUrl)
    }
}
