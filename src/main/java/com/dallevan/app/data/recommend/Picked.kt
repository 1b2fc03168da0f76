/*
 * Pairs an id with an optional score and reason, either possibly null.
 */
package com.dallevan.app.data.recommend

data class Picked(val id: String, val score: Double?, val reason: String?)
