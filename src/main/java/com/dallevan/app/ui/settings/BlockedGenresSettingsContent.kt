/*
 * Lists the genres offered by the registered providers and lets OK on a row toggle whether that
 * genre is blocked. The genre list is produced in produceState keyed on the provider list, so it
 * loads again whenever providers change, ending as NoAddons or as a sorted, de-duplicated Loaded
 * list. The blocked genres come from the repository's effectiveGenres flow. A row's genre is
 * trimmed and lowercased before it is compared with the blocked set. Writes run on the
 * composition's scope through setBlocked and clearBlocked, and the list redraws once
 * effectiveGenres emits again.
 */
package com.dallevan.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dallevan.app.DalleVanApplication
import com.dallevan.app.data.provider.ProviderRegistry
import com.dallevan.app.data.provider.blockedGenreSet
import com.dallevan.app.ui.components.MangoButton
import com.dallevan.app.ui.theme.textSecondary
import kotlinx.coroutines.launch

/** Blocked genres: the genres of the enabled add-ons; OK on one blocks or unblocks it. */
@Composable
fun ColumnScope.BlockedGenresSettingsContent(
    navFocusRequester: FocusRequester,
    contentFocusRequester: FocusRequester,
    sidebarFocusRequester: FocusRequester,
) {
    val repository = (LocalContext.current.applicationContext as DalleVanApplication).container.blockedGenresRepository
    val blocked by repository.effectiveGenres.collectAsStateWithLifecycle()
    val providers by ProviderRegistry.providers.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Starts as Loading. Providers are asked one after another, so one slow add-on holds back the
    // whole list.
    val state by produceState<BlockedGenresUiState>(BlockedGenresUiState.Loading, providers) {
        value = if (providers.isEmpty()) {
            BlockedGenresUiState.NoAddons
        } else {
            // An add-on that can't be reached gives no genres.
            BlockedGenresUiState.Loaded(
                providers.flatMap { runCatching { it.getAvailableGenres() }.getOrDefault(emptyList()) }.distinct().sorted(),
            )
        }
    }
    // Computed again on each composition from the latest blocked list.
    val blockedSet = blockedGenreSet(blocked)

    LazyColumn(
        modifier = Modifier.fillMaxWidth().weight(1f),
        contentPadding = settingsListPadding,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item(key = "header") {
            SettingsSectionHeader(
                title = "Blocked genres",
                description = "Titles in a blocked genre are left out of Home, browse and search.",
                horizontalInset = 0.dp,
            )
        }
        // Shown only while something is blocked. The count is the size of the stored list.
        if (blocked.isNotEmpty()) {
            item(key = "clear") {
                MangoButton(
                    text = "Unblock all (${blocked.size})",
                    icon = Icons.Filled.Refresh,
                    onClick = { scope.launch { repository.clearBlocked() } },
                    upFocusRequester = navFocusRequester,
                    leftFocusRequester = sidebarFocusRequester,
                    compact = true,
                )
            }
        }
        // Each branch uses its own item key, so switching between Loading, NoAddons and Loaded
        // replaces the items cleanly.
        when (val current = state) {
            BlockedGenresUiState.Loading -> item(key = "loading") {
                Text("One moment", color = textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(vertical = 6.dp))
            }
            BlockedGenresUiState.NoAddons -> item(key = "no_addons") { StatusNotice() }
            is BlockedGenresUiState.Loaded -> itemsIndexed(current.genres, key = { _, genre -> genre }) { index, genre ->
                val isBlocked = genre.trim().lowercase() in blockedSet
                SettingsOptionRow(
                    label = genre,
                    selected = isBlocked,
                    onClick = {
                        scope.launch {
                            // Unblocking removes every stored entry that matches after trimming
                            // and lowercasing, so both "Horror" and "horror " go. Blocking appends
                            // the genre exactly as listed. Both use the blocked list captured at
                            // this composition.
                            repository.setBlocked(
                                if (isBlocked) blocked.filterNot { it.trim().lowercase() == genre.trim().lowercase() } else blocked + genre,
                            )
                        }
                    },
                    focusRequester = if (index == 0) contentFocusRequester else null,
                    leftFocusRequester = sidebarFocusRequester,
                )
            }
        }
    }
}
