package com.dallevan.app.data.torrent

/** Pure; due only when eligible, not yet seen and not shown this session. */
fun torrentIntroDue(eligible: Boolean, alreadySeen: Boolean, shownThisSession: Boolean): Boolean =
    eligible && !alreadySeen && !shownThisSession
