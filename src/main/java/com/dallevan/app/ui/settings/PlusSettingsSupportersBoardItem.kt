package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.plus.PlusStatus

internal class PlusSettingsSupportersBoardItem(
    private val viewModel: PlusSettingsViewModel,
    private val sidebarFocusRequester: FocusRequester,
    private val statusState: State<PlusStatus>,
    private val boardBusyState: State<Boolean>,
    private val boardErrorState: State<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -468522375,
                changed,
                -1,
                "com.dallevan.app.ui.settings.PlusSettingsContent.<anonymous>.<anonymous>.<anonymous> (PlusSettingsScreen.kt:175)",
            )
        }
        // A null supporterBoard or supporterAnonymous counts as false.
        val shown =
            this.statusState.value.supporterBoard ==
                true
        val anonymous =
            this.statusState.value.supporterAnonymous ==
                true
        // These State values are read here, so a change in status, busy or error recomposes this
        // item.
        val busy = this.boardBusyState.value
        val error = this.boardErrorState.value
        val model = this.viewModel
        // The function reference is recreated only when the view model instance changes.
        composer.startReplaceGroup(1156664512)
        val changedInstance = composer.changedInstance(model)
        var remembered = composer.rememberedValue()
        // On first composition, or when a different view model arrives, a new reference is stored.
        // Otherwise the same callback instance goes to SupportersBoardOption on every
        // recomposition.
        if (changedInstance || remembered === Composer.Empty) {
            remembered =
                PlusSettingsSupporterBoardReference(
                    model,
                )
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onChange = remembered as (Boolean, Boolean) -> Unit
        composer.endReplaceGroup()
        // onChange always passes both flags together to setSupporterBoard.
        SupportersBoardOption(
            shown,
            anonymous,
            busy,
            error,
            onChange,
            this.sidebarFocusRequester,
            composer,
            0,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
