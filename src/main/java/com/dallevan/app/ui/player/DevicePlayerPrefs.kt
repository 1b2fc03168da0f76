/*
 * Keeps this device's player settings in a private SharedPreferences file. Each getter reads one
 * key and falls back to a default when the key is missing, and each setter writes that key through
 * the shared edit helper. Subtitle size, subtitle colour and the per-title player are stored as
 * their wire strings and turned back into values by fromWire, which receives null when nothing was
 * saved.
 */
package com.dallevan.app.ui.player

import android.content.Context
import android.content.SharedPreferences

/**
 * Player settings that belong to this device rather than the account (audio output, subtitle
 * style, speed, the player chosen per title), kept in SharedPreferences.
 */
object DevicePlayerPrefs {
    /**
     * Going through applicationContext means any Context, such as an activity or a service,
     * reaches the same file. The file is looked up on every call rather than cached here.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("mango_device_player", Context.MODE_PRIVATE)

    /**
     * apply() makes the change visible to later reads at once and writes it to disk in the
     * background; no result is returned to the caller.
     */
    private fun edit(context: Context, block: SharedPreferences.Editor.() -> Unit) = prefs(context).edit().apply(block).apply()

    fun audioPassthrough(context: Context): Boolean = prefs(context).getBoolean("audio_passthrough", false)

    fun setAudioPassthrough(context: Context, enabled: Boolean) = edit(context) { putBoolean("audio_passthrough", enabled) }

    fun showRemaining(context: Context): Boolean = prefs(context).getBoolean("show_remaining", false)

    fun setShowRemaining(context: Context, enabled: Boolean) = edit(context) { putBoolean("show_remaining", enabled) }

    /**
     * A speed that was never set reads as 1f.
     */
    fun speed(context: Context): Float = prefs(context).getFloat("speed", 1f)

    fun setSpeed(context: Context, speed: Float) = edit(context) { putFloat("speed", speed) }

    fun subtitleSize(context: Context): SubtitleSize = SubtitleSize.fromWire(prefs(context).getString("subtitle_size", null))

    fun setSubtitleSize(context: Context, size: SubtitleSize) = edit(context) { putString("subtitle_size", size.wire) }

    fun subtitleColor(context: Context): SubtitleColor = SubtitleColor.fromWire(prefs(context).getString("subtitle_color", null))

    fun setSubtitleColor(context: Context, color: SubtitleColor) = edit(context) { putString("subtitle_color", color.wire) }

    /** The player last chosen for [titleKey], or null when none was. */
    fun playerFor(context: Context, titleKey: String): PreferredPlayer? =
        PreferredPlayer.fromWire(prefs(context).getString("player:$titleKey", null))

    /**
     * Each title gets its own "player:" key, and nothing in this object removes those keys.
     */
    fun setTitlePlayer(context: Context, titleKey: String, player: PreferredPlayer) =
        edit(context) { putString("player:$titleKey", player.wire) }

    fun smartSourcePicking(context: Context): Boolean = prefs(context).getBoolean("smart_source_picking", false)

    fun setSmartSourcePicking(context: Context, enabled: Boolean) = edit(context) { putBoolean("smart_source_picking", enabled) }
}
