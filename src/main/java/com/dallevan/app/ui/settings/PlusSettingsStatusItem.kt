package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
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
internal class PlusSettingsStatusItem(
    private val navFocusRequester: FocusRequester,
    private val contentFocusRequester: FocusRequester,
    private val sidebarFocusRequester: FocusRequester,
    private val statusState: State<PlusStatus>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The card takes the pane's focus without any focus visuals; Up goes to the nav bar.
        // statusState is passed on unread, so this item does not depend on the status value. Only
        // PlusSettingsStatusContent reads it.
        TvFocusSurface(
            onClick = remember { {} },
            modifier = Modifier.fillMaxWidth(),
            clickSound = ClickSound.NONE,
            shape = RoundedCornerShape(MangoDimens.cardCornerRadius),
            focusedScale = 1.0f,
            focusedBorderWidth = 0.dp,
            containerColor = mangoBackground,
            focusRequester = contentFocusRequester,
            upFocusRequester = navFocusRequester,
            leftFocusRequester = sidebarFocusRequester,
            glow = false,
            contentColor = textPrimary,
        ) { PlusSettingsStatusContent(statusState)(this) }
    }
}
