package com.dallevan.app.ui.profiles

/** The four steps of the profile editor. */
internal sealed interface EditorStep {
    /** The profile form itself. */
    data object Form : EditorStep

    /** Asking for the current PIN before the pending action runs. */
    data class CurrentPin(val then: PendingAction) : EditorStep

    /** Picking a new PIN. */
    data object NewPin : EditorStep

    /** Confirming the [first] PIN that was just typed. */
    data class ConfirmPin(val first: String) : EditorStep
}
