/*
 * Hands a dismissal DTO straight to the repository's push, with no extra handling.
 */
package com.dallevan.app.data.recommend

import com.dallevan.app.data.network.PickedDismissalDto

internal suspend fun PickedStateRepository.pushDismissal(dto: PickedDismissalDto) {
  push(dto)
}
