package com.dallevan.app.data.model

import kotlinx.serialization.Serializable

/** One extra a catalog takes (`genre`, `search`, `skip`), with the values it allows. */
@Serializable
data class AddonCatalogExtra(
    val name: String,
    val isRequired: Boolean = false,
    val options: List<String> = emptyList(),
)
