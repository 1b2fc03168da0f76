/*
 * Keys a stream by its id, or when that is blank, by pipe-joined provider, name, description and
 * link.
 */
package com.dallevan.app.ui.sources

import com.dallevan.app.data.model.Stream

internal val Stream.stableKey: String
    get() = id.ifBlank {
        buildString {
            append(provider)
            append('|')
            append(name.orEmpty())
            append('|')
            append(description.orEmpty())
            append('|')
            append(url ?: externalUrl ?: infoHash.orEmpty())
        }
    }
