/*
 * Same forwarding as ReportProgressCallback: position, duration and completed go, in that order,
 * to PlayerViewModel.reportProgress.
 */
package com.dallevan.app.ui.player

/** Kotlin Function3 implementation wrapper. */
internal class VlcReportProgressCallback(
    private val viewModel: PlayerViewModel,
): Function3<Long, Long, Boolean, Unit> {

    override fun invoke(positionMs: Long, durationMs: Long, completed: Boolean) {
        viewModel.reportProgress(positionMs, durationMs, completed)
    }

}
