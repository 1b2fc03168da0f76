/*
 * Lists three button style choices.
 */
package com.dallevan.app.ui.components

enum class MangoButtonStyle {
    FILLED,
    GLASS,
    LIGHT,
}
