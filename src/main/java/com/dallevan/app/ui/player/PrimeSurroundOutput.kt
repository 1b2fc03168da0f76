package com.dallevan.app.ui.player

/**
 * Suspending wrapper so primeSurroundOutput can be called from a coroutine.
 */
internal suspend fun primeSurroundOutputSuspended() {
    primeSurroundOutput()
}
