/*
 * Reads items[index], so an out-of-range index throws, then gives every track row the same null
 * content type.
 */
package com.dallevan.app.ui.player

internal class TrackContentTypeLambda(
    private val items: List<VlcTrack>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
