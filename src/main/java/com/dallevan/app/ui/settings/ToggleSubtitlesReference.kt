/*
 * Function object of type (Boolean) -> Unit that forwards each call to the view model's
 * setSubtitlesEnabled, carrying the name and signature metadata that Kotlin function references
 * keep.
 */
package com.dallevan.app.ui.settings

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to SubtitleSettingsViewModel::setSubtitlesEnabled.
internal class ToggleSubtitlesReference(
    viewModel: SubtitleSettingsViewModel
) : FunctionReferenceImpl(
    1,
    viewModel,
    SubtitleSettingsViewModel::class.java,
    "setSubtitlesEnabled",
    "setSubtitlesEnabled(Z)V",
    0
), (Boolean) -> Unit {

    /**
     * Casts the stored receiver back to the view model and calls the setter with the flag.
     */
    override fun invoke(p1: Boolean) {
        (boundReceiver as SubtitleSettingsViewModel).setSubtitlesEnabled(p1)
    }
}
