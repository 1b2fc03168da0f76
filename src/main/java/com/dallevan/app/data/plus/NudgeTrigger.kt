/*
 * Defines one string constant, AFTER_WATCH, inside a singleton object.
 */
package com.dallevan.app.data.plus

object NudgeTrigger {
    const val AFTER_WATCH = "after_watch"
}
