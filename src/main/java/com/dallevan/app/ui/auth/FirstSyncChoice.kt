package com.dallevan.app.ui.auth

import com.dallevan.app.AppContainer
import com.dallevan.app.data.sync.MigrationDecision

/**
 * Right after a sign-in: true when this device holds a list, add-ons or Continue Watching entries
 * the account doesn't have while the account holds its own, so the user chooses (through
 * [firstSync]) what the first sync does with them. The other decisions sync by themselves; a failed
 * check asks nothing.
 */
internal suspend fun AppContainer.needsMigrationChoice(): Boolean =
    runCatching { accountSwitchCoordinator.migrationDecision() }.getOrNull() == MigrationDecision.NeedsUserChoice

/** The user's first-sync choice: keep this device's data with the account's ([keepLocal]) or start from the account's. */
internal suspend fun AppContainer.firstSync(keepLocal: Boolean) {
    runCatching { accountSwitchCoordinator.firstSync(keepLocal) }
}
