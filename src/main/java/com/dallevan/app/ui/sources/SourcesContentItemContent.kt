/*
 * Emits one lazy-list row per stream, flagging the row whose id equals recommendedId and routing
 * its click to onSelectSource with that stream.
 */
package com.dallevan.app.ui.sources

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.focus.FocusRequester
import com.dallevan.app.data.model.Stream

/** One row per stream; the first row takes [firstSourceFocusRequester]. */
internal fun LazyListScope.sourceItems(
    streams: List<Stream>,
    recommendedId: String?,
    onSelectSource: (Stream) -> Unit,
    firstSourceFocusRequester: FocusRequester,
) {
    // Keying by stableKey keeps each row's identity when the list reorders; only index 0 receives
    // the focus requester, and every other row gets null.
    itemsIndexed(streams, key = { _, stream -> stream.stableKey }) { index, stream ->
        SourceRow(
            stream,
            stream.id == recommendedId,
            { onSelectSource(stream) },
            focusRequester = if (index == 0) firstSourceFocusRequester else null,
        )
    }
}
