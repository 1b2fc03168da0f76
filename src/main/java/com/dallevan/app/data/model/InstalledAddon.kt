package com.dallevan.app.data.model

import kotlinx.serialization.Serializable

/** An add-on the user installed from [manifestUrl]; a disabled one is kept but not asked. */
@Serializable
data class InstalledAddon(
    val manifestUrl: String,
    val manifest: AddonManifest,
    val enabled: Boolean = true,
)
