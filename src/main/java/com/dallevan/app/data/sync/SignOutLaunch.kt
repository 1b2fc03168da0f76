/*
 * Starts six sign-out steps, each in its own coroutine in the caller's scope with no ordering
 * between them, and returns only the last step's Job.
 */
package com.dallevan.app.data.sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SignOutLaunch(
    private val coordinator: AccountSwitchCoordinator,
) {

    fun execute(scope: CoroutineScope): Job {
        scope.launch { SignOutStep1(coordinator).execute() }
        scope.launch { SignOutStep2(coordinator).execute() }
        scope.launch { SignOutStep3(coordinator).execute() }
        scope.launch { SignOutStep4(coordinator).execute() }
        scope.launch { SignOutStep5(coordinator).execute() }
        // Joining this Job waits for step six alone; steps one to five are not tied to it.
        return scope.launch { SignOutStep6(coordinator).execute() }
    }

}
