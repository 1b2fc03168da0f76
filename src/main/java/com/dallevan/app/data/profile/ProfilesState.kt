package com.dallevan.app.data.profile

/** Resolved profile state; [active] is the profile whose id matches [activeId]. */
data class ProfilesState(
    val ready: Boolean = false,
    val supported: Boolean = false,
    val profiles: List<Profile> = emptyList(),
    val activeId: String = "main",
    val chosen: Boolean = false,
    val problem: String? = null,
) {
    /**
     * Null when no profile matches activeId; with duplicate ids, the first one wins.
     */
    val active: Profile? get() = profiles.firstOrNull { it.id == activeId }
}
