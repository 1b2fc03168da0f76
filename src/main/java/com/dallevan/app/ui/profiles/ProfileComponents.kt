/*
 * Composable building blocks for profile screens meant for D-pad navigation: a cropped, rounded
 * avatar image, a four-digit on-screen PIN pad, a caption and a fixed horizontal gap. The PIN pad
 * owns the digits typed so far as local state. It reads them both to fill the progress dots and to
 * decide what each key press does. The typed PIN leaves the pad only through the completion
 * callback, and the caller clears it by passing a new reset key. Each pad key is drawn by a
 * private helper on top of the shared TV focus surface.
 */
package com.dallevan.app.ui.profiles

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dallevan.app.data.profile.avatarById
import com.dallevan.app.ui.components.TvFocusSurface
import com.dallevan.app.ui.theme.ArcAccent
import com.dallevan.app.ui.theme.ErrorCoral
import com.dallevan.app.ui.theme.MangoSurface
import com.dallevan.app.ui.theme.TextPrimary
import com.dallevan.app.ui.theme.TextSecondary

/**
 * Shared avatar + D-pad friendly profile UI pieces.
 */

@Composable
fun ProfileAvatarTile(
    avatarId: String,
    size: Dp,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 14.dp,
) {
    // The id is resolved through avatarById, and the result supplies both the drawable and the
    // accessibility label, so the image always shows the resolved avatar whatever id was passed.
    val avatar = avatarById(avatarId)
    Image(
        painter = painterResource(id = avatar.res),
        contentDescription = avatar.label,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(cornerRadius)),
        contentScale = ContentScale.Crop,
    )
}

/**
 * On-screen 4-digit PIN pad. Pure D-pad + center to enter/backspace; no
 * keyboard required. [onComplete] fires when the 4th digit is entered.
 * The entered digits are cleared whenever [resetKey] changes.
 */
@Composable
fun PinPad(
    title: String,
    error: String?,
    resetKey: Any?,
    onComplete: (String) -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The state is keyed on resetKey, so any change to that key throws away the old value and
    // starts again from an empty string; a caller can show a new error by bumping the key, which
    // also clears the typed digits.
    var pin by remember(resetKey) { mutableStateOf("") }
    val firstFocus = remember { FocusRequester() }
    // Focus is requested only once, on first composition, and goes to the "1" key; runCatching
    // drops the exception thrown if the requester is not yet attached, leaving focus wherever it
    // was.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            color = TextPrimary,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            for (i in 0 until 4) {
                // Dot i is filled when more than i digits have been typed, so with "12" entered
                // dots 0 and 1 use the accent color and the other two stay faint.
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(if (i < pin.length) ArcAccent else Color(0x33FFFFFF)),
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The line always keeps its 20dp height and is just transparent when there is no error, so
        // the keypad below never moves when an error appears or goes away.
        Text(
            text = error ?: "",
            modifier = Modifier.height(20.dp),
            color = if (error != null) ErrorCoral else Color.Transparent,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        val rows = listOf(
            listOf("1", "2", "3"),
            listOf("4", "5", "6"),
            listOf("7", "8", "9"),
            listOf("DEL", "0", "CANCEL"),
        )
        rows.forEachIndexed { rowIndex, row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the top-left key gets the focus requester; the DEL and CANCEL sentinels are
                // drawn as the backspace glyph and "Cancel" but still matched by their sentinel
                // names in onClick.
                row.forEachIndexed { keyIndex, key ->
                    PinKey(
                        label = when (key) {
                            "DEL" -> "⌫"
                            "CANCEL" -> "Cancel"
                            else -> key
                        },
                        focusRequester = if (rowIndex == 0 && keyIndex == 0) firstFocus else null,
                        onClick = {
                            when (key) {
                                "DEL" -> pin = pin.dropLast(1)
                                "CANCEL" -> onCancel()
                                else -> if (pin.length < 4) {
                                    // Digits are appended only below four, so onComplete fires
                                    // exactly once as the fourth lands: "123" plus "4" gives
                                    // "1234" and calls onComplete("1234"), while a further "5" is
                                    // ignored until DEL or a resetKey change. DEL on an empty PIN
                                    // leaves it empty.
                                    pin += key
                                    if (pin.length == 4) onComplete(pin)
                                }
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}

@Composable
private fun PinKey(
    label: String,
    focusRequester: FocusRequester?,
    onClick: () -> Unit,
) {
    // Each key is a fixed 84 by 56 dp surface, so the three keys and two 12dp gaps give every row
    // the same width.
    TvFocusSurface(
        onClick = onClick,
        modifier = Modifier.size(84.dp, 56.dp),
        focusRequester = focusRequester,
        shape = RoundedCornerShape(12.dp),
        containerColor = MangoSurface,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Among this pad's labels only "Cancel" is longer than one character, so it alone gets
            // the smaller 14sp size; digits and the backspace glyph use 22sp.
            Text(
                text = label,
                color = TextPrimary,
                fontSize = if (label.length > 1 && label != "⌫") 14.sp else 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Tiny caption text. */
@Composable
fun SmallCaption(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = TextSecondary,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
fun HSpace(width: Dp) {
    // Gives a fixed-width gap, for spacing items inside a Row.
    Spacer(Modifier.width(width))
}
