/*
 * Serializable addon catalog definition whose allExtras accepts extras either as full objects or
 * as name lists.
 */
package com.dallevan.app.data.model

import kotlinx.serialization.Serializable

@Serializable
data class AddonCatalogDef(
    val type: String,
    val id: String,
    val name: String? = null,
    val extra: List<AddonCatalogExtra> = emptyList(),
    val extraSupported: List<String>? = null,
    val extraRequired: List<String>? = null,
) {
    val allExtras: List<AddonCatalogExtra>
        get() {
            // Full extra objects take precedence, and the name lists are then ignored.
            if (extra.isNotEmpty()) return extra
            if (!extraSupported.isNullOrEmpty()) {
                // For example, supported ["genre","skip"] with required ["genre"] gives genre as
                // required and skip as optional.
                return extraSupported.map { name ->
                    AddonCatalogExtra(name = name, isRequired = extraRequired?.contains(name) == true)
                }
            }
            // Reached only when both sources are empty, so this returns an empty list.
            return extra
        }
}
