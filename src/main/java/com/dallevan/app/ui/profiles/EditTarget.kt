package com.dallevan.app.ui.profiles

import com.dallevan.app.data.profile.Profile

/** What the editor sheet is editing — a fresh profile or an existing one. */
internal sealed interface EditTarget {
    /**
     * A single shared value that holds no profile, unlike Existing.
     */
    data object New : EditTarget
    data class Existing(val profile: Profile) : EditTarget
}
