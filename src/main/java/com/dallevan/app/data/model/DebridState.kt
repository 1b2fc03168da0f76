package com.dallevan.app.data.model

/** The debrid service a stream goes through, by its code (see [DEBRID_NAMES]). */
data class DebridState(val service: String)
