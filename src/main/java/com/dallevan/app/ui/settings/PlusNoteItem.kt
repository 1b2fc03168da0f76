/*
 * Builds the footnote text for the Plus settings. When plans are sold, the sentence is assembled
 * from the current status: a price note, the trial terms and a payment note. Otherwise a fixed
 * line is shown.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.dallevan.app.data.plus.PlusStatus
import com.dallevan.app.ui.theme.textTertiary

internal class PlusNoteItem(
    private val sellPlans: Boolean,
    private val status: State<PlusStatus>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // Reading status.value here makes the text recompose whenever the status State changes.
        Text(
            if (sellPlans)
                buildString {
                    // The promo code note is shown only when prices are known.
                    if (status.value.prices != null) append("List prices; promo codes can be applied at checkout. ")
                    // The trial sentence appears only for a positive day count. For example,
                    // trialDays 7 gives "…nothing is charged for 7 days."
                    if (status.value.trialDays > 0) {
                        append("Yearly free trial: your card is taken at checkout but nothing is charged for ")
                        append(status.value.trialDays)
                        append(" days. Cancel before then and you pay nothing. Once per account. ")
                    }
                    // This line is always appended last, so it shows even when prices are null and
                    // there is no trial.
                    append("Payments are handled by Stripe's secure checkout page; Arc TV never sees your card.")
                }
            else "Plus features appear on your account by themselves.",
            color = textTertiary, style = MaterialTheme.typography.bodySmall,
        )
    }
}
