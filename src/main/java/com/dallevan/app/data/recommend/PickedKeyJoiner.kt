package com.dallevan.app.data.recommend

/** Null-safe composite address key (`subjectId|channelId`), or null for no subject. */
internal val pickedKeyJoiner: suspend (String?, String) -> String? =
  { subjectId, channelId -> subjectId?.let { "$it|$channelId" } }
