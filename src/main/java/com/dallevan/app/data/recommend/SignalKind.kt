/*
 * Lists the four kinds of viewer signal as a fixed enumeration.
 */
package com.dallevan.app.data.recommend

enum class SignalKind { LIKE, DISLIKE, COMPLETED, WATCHLIST }
