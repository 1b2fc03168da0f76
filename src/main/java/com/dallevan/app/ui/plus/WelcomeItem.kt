/*
 * Bundles an icon, title and detail string into one value usable only within this file.
 */
package com.dallevan.app.ui.plus

import androidx.compose.ui.graphics.vector.ImageVector

private data class WelcomeItem(val icon: ImageVector, val title: String, val detail: String)
