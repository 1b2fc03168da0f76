package com.dallevan.app.ui.settings

/**
 * A one-shot request, made before navigating to Settings, for the tab it should open on.
 * Settings takes it on its first composition; a taken request is cleared.
 */
object PendingSettingsTab {
    private var plus = false
    private var plusSettings = false

    fun openPlus() {
        plus = true
    }

    fun takePlus(): Boolean = plus.also { plus = false }

    fun takePlusSettings(): Boolean = plusSettings.also { plusSettings = false }
}
