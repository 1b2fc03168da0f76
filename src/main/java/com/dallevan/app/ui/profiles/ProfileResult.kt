/*
 * Success is one shared object, while a failure keeps the message alongside the ProfileException
 * code.
 */
package com.dallevan.app.ui.profiles

import com.dallevan.app.data.profile.ProfileException

/** Result of a profile write. */
internal sealed interface ProfileResult {
    data object Ok : ProfileResult
    data class Failed(val message: String, val code: ProfileException.Code) : ProfileResult
}
