package com.dallevan.app.data.profile

import kotlinx.serialization.Serializable

/** Serialized profile list for a user. */
@Serializable
internal data class StoredProfiles(
    val userId: String,
    val supported: Boolean = false,
    val profiles: List<Profile> = emptyList(),
    val activeId: String = "main",
)
