/*
 * Lays out one card per entry of PLUS_PLANS in an equal-width row. Each card gets the current
 * trial days, a price string from planPriceText and a busy flag. Reading the status and checkout
 * State values means the row recomposes when either changes. Clicking a card calls
 * viewModel.choose with that plan's id.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import com.dallevan.app.data.plus.PlusStatus

internal class PlusPlansItem(
    private val viewModel: PlusSettingsViewModel,
    private val sidebarFocusRequester: FocusRequester,
    private val status: State<PlusStatus>,
    private val checkout: State<PlusCheckoutState>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // IntrinsicSize.Min on the row, with fillMaxHeight on each card, makes every card as tall
        // as the tallest one. weight(1f) splits the width evenly.
        Row(
            Modifier
                .padding(top = 14.dp)
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // busy is true only while checkout is Starting for this card's plan. Any other state
            // casts to null, so busy is false. The click lambda is remembered per view model and
            // plan.
            PLUS_PLANS.forEachIndexed { i, plan ->
                PlanCard(
                    plan = plan,
                    trialDays = status.value.trialDays,
                    price = planPriceText(plan.id, status.value.prices),
                    busy = (checkout.value as? PlusCheckoutState.Starting)?.plan == plan.id,
                    onClick = remember(viewModel, plan) { { viewModel.choose(plan.id) } },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    // Only the first plan card takes the focus requester used from the sidebar.
                    focusRequester = if (i == 0) sidebarFocusRequester else null,
                )
            }
        }
    }
}
