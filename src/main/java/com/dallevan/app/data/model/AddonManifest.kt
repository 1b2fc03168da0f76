package com.dallevan.app.data.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An add-on's manifest.json. [resources] holds names (`"stream"`) or objects
 * (`{"name": "stream", "types": [...], "idPrefixes": [...]}`) as sent.
 */
@Serializable
data class AddonManifest(
    val id: String,
    val name: String,
    val version: String = "",
    val description: String? = null,
    val resources: List<JsonElement> = emptyList(),
    val types: List<String> = emptyList(),
    val idPrefixes: List<String> = emptyList(),
    val catalogs: List<AddonCatalogDef> = emptyList(),
)
