/*
 * Forwards position, duration and the completed flag, in that order, to
 * PlayerViewModel.reportProgress, matching the (Long, Long, Boolean) -> Unit progress callbacks.
 */
package com.dallevan.app.ui.player

/** Kotlin Function3 implementation wrapper. */
internal class ReportProgressCallback(
    private val viewModel: PlayerViewModel,
): Function3<Long, Long, Boolean, Unit> {

    override fun invoke(positionMs: Long, durationMs: Long, completed: Boolean) {
        viewModel.reportProgress(positionMs, durationMs, completed)
    }

}
