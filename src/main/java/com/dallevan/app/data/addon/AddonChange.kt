package com.dallevan.app.data.addon

import com.dallevan.app.data.model.InstalledAddon

/**
 * A change to the installed addons: an addon added or updated together with its sort order,
 * or an addon removed, identified by its manifest URL.
 */
sealed interface AddonChange {
    /**
     * Carries only the manifest URL, which identifies the addon to remove.
     */
    data class Removed(val manifestUrl: String) : AddonChange
    data class Upserted(val addon: InstalledAddon, val sortOrder: Int) : AddonChange
}
