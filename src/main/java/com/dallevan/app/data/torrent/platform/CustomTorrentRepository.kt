/*
 * Declares a compile-time constant string used as a provider identifier.
 */
package com.dallevan.app.data.torrent.platform

const val CUSTOM_PROVIDER_ID = "custom-torrent"
