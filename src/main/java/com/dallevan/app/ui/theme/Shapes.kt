/*
 * Holds a shared rounded shape for posters, built from the card corner radius in MangoDimens.
 */
package com.dallevan.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape

object MangoShapes {
    // Posters on a streaming-service page.
    val servicePoster: Shape = RoundedCornerShape(MangoDimens.cardCornerRadius)
}
