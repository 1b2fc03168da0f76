/*
 * Serializable wrapper for a profile list that is empty when the field is absent.
 */
package com.dallevan.app.data.network

import com.dallevan.app.data.profile.Profile
import kotlinx.serialization.Serializable

@Serializable
data class ProfilesResponse(
    val profiles: List<Profile> = emptyList(),
)
