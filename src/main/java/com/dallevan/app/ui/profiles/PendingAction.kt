package com.dallevan.app.ui.profiles

/** What a successful PIN entry unblocks. */
internal enum class PendingAction { SAVE, REMOVE }
