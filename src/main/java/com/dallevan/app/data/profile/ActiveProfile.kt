package com.dallevan.app.data.profile

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the watching profile is a kids profile, for the gates that read it outside composition. */
object ActiveProfile {
    private val _kids = MutableStateFlow(false)
    val kids: StateFlow<Boolean> = _kids.asStateFlow()

    internal fun update(profile: Profile?) {
        _kids.value = profile?.isKids == true
    }
}
