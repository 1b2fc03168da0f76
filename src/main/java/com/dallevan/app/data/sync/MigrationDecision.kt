package com.dallevan.app.data.sync

/**
 * Sealed, so a when over these three cases needs no else branch.
 */
sealed interface MigrationDecision {
    /** Cloud is empty; sync without prompting. */
    data object AutoSyncEmptyCloud : MigrationDecision
    /** The user must choose how to proceed. */
    data object NeedsUserChoice : MigrationDecision
    /** No migration step is needed. */
    data object ProceedNormally : MigrationDecision
}
