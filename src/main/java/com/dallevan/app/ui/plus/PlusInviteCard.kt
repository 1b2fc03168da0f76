/*
 * Lays out a rounded card, at most 520dp wide, holding the PLUS badge, a bold headline, a
 * secondary subline and a row of two buttons. The caller owns both focus requesters.
 * goFocusRequester is attached to "Get Plus" so the caller can put focus there. upFocusRequester
 * may be null, and the same value goes to both buttons so Up behaves alike from either one. Clicks
 * go straight to onGo or onClose; the card keeps no state of its own.
 */
package com.dallevan.app.ui.plus

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.components.MangoButtonStyle
import com.dallevan.app.ui.components.PlusBadge
import com.dallevan.app.ui.theme.mangoSurfaceHigh
import com.dallevan.app.ui.theme.textPrimary
import com.dallevan.app.ui.theme.textSecondary

/**
 * The Plus invitation: the PLUS badge, a benefit [headline] and [subline], then "Get Plus"
 * ([onGo], focused through [goFocusRequester]) and "Not now" ([onClose]). [upFocusRequester] is
 * where Up from the buttons goes, when something sits above the card.
 */
@Composable
fun PlusInviteCard(
    headline: String,
    subline: String,
    onGo: () -> Unit,
    onClose: () -> Unit,
    upFocusRequester: FocusRequester?,
    goFocusRequester: FocusRequester,
) {
    // Background is applied before padding, so the rounded fill also covers the 28dp and 24dp
    // insets around the text.
    Column(
        modifier = Modifier
            .widthIn(max = 520.dp)
            .background(mangoSurfaceHigh, RoundedCornerShape(18.dp))
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The badge is fixed at 12sp, whatever the headline's style.
        PlusBadge(fontSize = 12.sp)
        Text(headline, color = textPrimary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Text(subline, color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        // The buttons sit side by side, 12dp apart, with "Get Plus" on the left.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only this button gets goFocusRequester, and it alone uses the filled style.
            MangoButton(
                text = "Get Plus",
                icon = Icons.Filled.Star,
                onClick = onGo,
                style = MangoButtonStyle.FILLED,
                focusRequester = goFocusRequester,
                upFocusRequester = upFocusRequester,
            )
            // "Not now" takes MangoButton's default style and has no requester of its own, so the
            // caller can only reach it by moving focus from "Get Plus".
            MangoButton(
                text = "Not now",
                icon = Icons.Filled.Close,
                onClick = onClose,
                upFocusRequester = upFocusRequester,
            )
        }
    }
}
