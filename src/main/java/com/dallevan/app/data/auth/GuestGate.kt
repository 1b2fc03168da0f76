package com.dallevan.app.data.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Whether the viewer browses as a guest (see [isGuestSession]), and the requests to sign in
 * made from places that can't navigate themselves.
 */
class GuestGate(authRepository: AuthRepository) {
    /** False until the stored session has been read. */
    val isGuest: StateFlow<Boolean> = authRepository.getSession()
        .map { isGuestSession(loaded = true, session = it) }
        .stateIn(CoroutineScope(SupervisorJob() + Dispatchers.Default), SharingStarted.Eagerly, isGuestSession(false, null))

    private val requests = MutableSharedFlow<String?>(extraBufferCapacity = 1)

    /** Each emission asks to sign in, then go to the route it carries (null: come back here). */
    val signInRequests: SharedFlow<String?> = requests.asSharedFlow()

    fun requestSignIn(target: String? = null) {
        requests.tryEmit(target)
    }
}
