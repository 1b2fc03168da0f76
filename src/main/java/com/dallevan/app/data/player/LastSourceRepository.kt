package com.dallevan.app.data.player

import android.content.Context
import com.dallevan.app.data.model.ContentType

/**
 * The stream last played per movie or episode, so Play can go straight back to it. Kept in
 * SharedPreferences, so lookups answer at once without suspending.
 */
class LastSourceRepository(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("mango_last_source", Context.MODE_PRIVATE)

    fun findLastStreamId(providerId: String, contentId: String, type: ContentType, season: Int?, episode: Int?): String? =
        prefs.getString(key(providerId, contentId, type, season, episode), null)

    fun record(providerId: String, contentId: String, type: ContentType, season: Int?, episode: Int?, streamId: String) {
        prefs.edit().putString(key(providerId, contentId, type, season, episode), streamId).apply()
    }

    fun clearAll() {
        prefs.edit().clear().apply()
    }

    private fun key(providerId: String, contentId: String, type: ContentType, season: Int?, episode: Int?) =
        "$providerId|$contentId|${type.name}|${season ?: ""}|${episode ?: ""}"
}
