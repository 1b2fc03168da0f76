package com.dallevan.app.data.profile

import kotlinx.serialization.Serializable

/**
 * A viewer profile. Wire shape is camelCase (`hasPin`, `isDefault`).
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    /** Avatar id, kept as an opaque string. */
    val avatar: String,
    /**
     * `"adult"` (default) or `"kids"`. Use [isKids] to branch.
     */
    val kind: String = "adult",
    /** Whether a PIN is set. */
    val hasPin: Boolean = false,
    /** Whether this is the default profile. */
    val isDefault: Boolean = false,
) {
    /** `true` iff this is a kids profile. */
    val isKids: Boolean
        get() = kind == "kids"
}
