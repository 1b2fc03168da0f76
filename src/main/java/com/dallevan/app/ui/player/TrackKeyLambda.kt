/*
 * Key function for track rows that passes each index and its track to key.
 */
package com.dallevan.app.ui.player

internal class TrackKeyLambda(
    private val key: (Int, VlcTrack) -> Any,
    private val items: List<VlcTrack>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
