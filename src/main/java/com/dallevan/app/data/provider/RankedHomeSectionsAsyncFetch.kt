package com.dallevan.app.data.provider

import com.dallevan.app.data.model.HomeSection

/** Runs a single row's fetch; used as the body of each async child in a batch. */
internal suspend fun StremioAddonProvider.rankedAsyncFetch(fetchRow: suspend () -> HomeSection?): HomeSection? = fetchRow()
