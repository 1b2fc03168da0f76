/*
 * Five focus zones of the player overlay, with NONE meaning no zone.
 */
package com.dallevan.app.ui.player

internal enum class PlayerFocusZone { NONE, TOP_BAR, TRANSPORT, TIMELINE, ICON_ROW }
