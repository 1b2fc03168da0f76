package com.dallevan.app.ui.profiles

import com.dallevan.app.data.profile.Profile

/**
 * Everything the picker renders, as one immutable value.
 */
data class ProfilesUiState(
    /** False until the profiles have been loaded. */
    val ready: Boolean = false,
    /** True when profiles are supported on this install. */
    val supported: Boolean = false,
    /** Whether the user has the Plus entitlement. */
    val plus: Boolean = false,
    /** The profiles to show. */
    val profiles: List<Profile> = emptyList(),
    /** Currently-loaded profile id. Defaults to "main". */
    val activeId: String = "main",
    /** The user has chosen/confirmed a profile at least once. */
    val chosen: Boolean = false,
    /** Maximum number of profiles. */
    val limit: Int = 5,
)
