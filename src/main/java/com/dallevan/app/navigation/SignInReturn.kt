/*
 * Immutable value that holds a single nullable target string.
 */
package com.dallevan.app.navigation

internal data class SignInReturn(val target: String?)
