package com.dallevan.app.ui.player

import androidx.media3.common.MediaItem
import com.dallevan.app.data.model.Stream

/**
 * Build a Media3 [MediaItem] from a playable [Stream]. Returns null when
 * the stream has no URL.
 */
internal fun Stream.toMediaItemOrNull(): MediaItem? {
  // A stream without a URL has nothing to play.
  val source = url ?: return null
  return MediaItem.Builder().setUri(source).build()
}
