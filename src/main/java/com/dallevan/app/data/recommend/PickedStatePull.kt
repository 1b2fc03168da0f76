/*
 * Passes a pulled dismissal DTO unchanged to the same push as pushDismissal.
 */
package com.dallevan.app.data.recommend

import com.dallevan.app.data.network.PickedDismissalDto

internal suspend fun PickedStateRepository.pushPulledDismissal(dto: PickedDismissalDto) {
  push(dto)
}
