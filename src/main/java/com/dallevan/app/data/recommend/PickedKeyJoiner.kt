package com.dallevan.app.data.recommend

/** Null-safe picked-state key (`userId|profileId`), or null when no user is signed in. */
internal val pickedKeyJoiner: suspend (String?, String) -> String? =
  { userId, profileId -> userId?.let { "$it|$profileId" } }
