/*
 * Declares the Settings categories, each with a title, subtitle, icon and access tier, and maps a
 * locked category to the Plus ask shown for it. The tier defaults to FREE, so only entries that
 * pass SettingsTier.PLUS are locked. PlusLocks.spotlight chooses which ask appears when such a
 * category is opened without Plus.
 */
package com.dallevan.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.ui.graphics.vector.ImageVector
import com.dallevan.app.ui.plus.PICKED_ASK
import com.dallevan.app.ui.plus.PLUS_SETTINGS_ASK
import com.dallevan.app.ui.plus.PlusAsk
import com.dallevan.app.ui.plus.STATS_ASK

/** Who may open a settings category: everyone, or only with Plus active. */
enum class SettingsTier { FREE, PLUS }

/** One sidebar entry of Settings: its title, the line under the pane's title, its icon and tier. */
enum class SettingsCategory(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tier: SettingsTier = SettingsTier.FREE,
) {
    /**
     * Declaration order sets each entry's ordinal and its position in SettingsCategory.entries.
     */
    ACCOUNT("Account", "Profiles, password and sign out", Icons.Filled.AccountCircle),
    PLUS("Plus", "Your plan and what it adds", Icons.Filled.Star),
    /**
     * This entry and the next two are the only ones with tier PLUS.
     */
    PLUS_SETTINGS("Plus settings", "Options that come with Plus", Icons.Filled.SettingsSuggest, SettingsTier.PLUS),
    RECOMMENDATIONS("Recommendations", "What you liked and what's not for you", Icons.Filled.ThumbUp, SettingsTier.PLUS),
    STATS("Watch stats", "Your hours, streaks and recap", Icons.Filled.BarChart, SettingsTier.PLUS),
    /**
     * From here on the fourth argument is left out, so each entry takes the default FREE tier.
     */
    ADDONS("Add-ons", "Catalogs and sources from your add-ons", Icons.Filled.Extension),
    HOME_ROWS("Home rows", "Which shelves Home shows, in which order", Icons.Filled.ViewList),
    BLOCKED_GENRES("Blocked genres", "Genres kept out of Home, browse and search", Icons.Filled.Block),
    PLAYER("Player", "Autoplay and skipping intros", Icons.Filled.PlayCircle),
    SUBTITLES("Subtitles", "Language, size and colour", Icons.Filled.ClosedCaption),
    AUDIO("Audio", "Surround sound output", Icons.Filled.GraphicEq),
    SOUNDS("Sounds", "Navigation sounds", Icons.Filled.VolumeUp),
    UPDATES("Updates", "App version", Icons.Filled.SystemUpdate),
}

/** The Plus ask shown when a locked (tier PLUS) category is chosen without Plus. */
object PlusLocks {
    /**
     * RECOMMENDATIONS and STATS each get their own ask. Every other category, PLUS_SETTINGS and
     * the free ones alike, falls back to PLUS_SETTINGS_ASK.
     */
    fun spotlight(category: SettingsCategory): PlusAsk = when (category) {
        SettingsCategory.RECOMMENDATIONS -> PICKED_ASK
        SettingsCategory.STATS -> STATS_ASK
        else -> PLUS_SETTINGS_ASK
    }
}
