package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.plus.PlusStatus
import com.dallevan.app.ui.components.ClickSound
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.MangoDimens
import com.dallevan.app.ui.theme.mangoBackground
import com.dallevan.app.ui.theme.textPrimary

/**
 * Content for one lazy-list item showing the Plus status card. The item only holds the captured
 * focus requesters and statusState, and draws them through TvFocusSurface.
 */
internal class PlusSettingsTvFocusSurfaceContent(
    private val hasCancelButton: Boolean,
    private val cancelFocus: FocusRequester,
    private val navFocusRequester: FocusRequester,
    private val contentFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val statusState: State<PlusStatus>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // When the caller reports no changed inputs and the composer can skip, the previous output
        // is kept. The trace start below is never reached on that path.
        if ((changed and 17) == 16) {
            if (composer.skipping) {
                composer.skipToGroupEnd()
                return
            }
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -393269749,
                changed,
                -1,
                "com.dallevan.app.ui.settings.PlusSettingsContent.<anonymous>.<anonymous>.<anonymous> (PlusSettingsScreen.kt:126)",
            )
        }
        val clickSound = ClickSound.NONE
        val modifier =
            Modifier.fillMaxWidth()
        val shape =
            RoundedCornerShape(MangoDimens.cardCornerRadius)
        val mangoBackgroundColor =
            mangoBackground
        val textPrimaryColor =
            textPrimary
        // The card links its focus to the cancel button only when one is shown. Otherwise it links
        // to the navigation requester, so focus never points at a button that is absent.
        val tvFocusSurfaceRequester =
            if (this.hasCancelButton) {
                this.cancelFocus
            } else {
                this.navFocusRequester
            }
        // The click handler does nothing and is remembered once.
        composer.startReplaceGroup(1156565606)
        var remembered =
            composer.rememberedValue()
        if (remembered === Composer.Empty) {
            remembered =
                { }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()
        // statusState is passed on unread, so this item does not depend on the status value. Only
        // PlusSettingsStatusContent reads it.
        TvFocusSurface(
            onClick,
            modifier,
            null,
            null,
            clickSound,
            shape,
            1.0f,
            0.0f,
            mangoBackgroundColor,
            null,
            this.contentFocusRequester,
            tvFocusSurfaceRequester,
            null,
            this.sidebarFocusRequester,
            null,
            false,
            null,
            false,
            textPrimaryColor,
            null,
            rememberComposableLambda(
                -845530488,
                true,
                PlusSettingsStatusContent(this.statusState),
                composer,
                54,
            ),
            composer,
            114843702,
            100663296,
            6,
            774668,
        )
        // This pairs with traceEventStart above, and both use the same isTraceInProgress check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
