/*
 * Click handler that makes the option's language code the default subtitle language through the
 * view model.
 */
package com.dallevan.app.ui.settings

internal class SubtitleLanguageAction(
    private val viewModel: SubtitleSettingsViewModel,
    private val option: SubtitleLanguageOption
) : () -> Unit {
    override fun invoke() {
        viewModel.setDefaultSubtitleLanguage(option.code)
    }
}
