package com.dallevan.app.ui.components

// Kind of click sound a control plays.
enum class ClickSound {
    DEFAULT,

    BACK,

    /**
     * Lets a control opt out of any click sound.
     */
    NONE,
}
