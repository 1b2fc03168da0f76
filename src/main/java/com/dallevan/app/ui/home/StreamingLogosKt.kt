package com.dallevan.app.ui.home

import com.dallevan.app.R

/** Service shortname → bundled logo drawable. */
val STREAMING_LOGOS: Map<String, Int> = mapOf(
    "netflix" to R.drawable.streaming_netflix,
    "disney" to R.drawable.streaming_disney,
    "prime" to R.drawable.streaming_prime,
    "max" to R.drawable.streaming_max,
    "apple" to R.drawable.streaming_apple,
    "paramount" to R.drawable.streaming_paramount,
    "hulu" to R.drawable.streaming_hulu,
    "peacock" to R.drawable.streaming_peacock,
    "crunchyroll" to R.drawable.streaming_crunchyroll,
    "skyshowtime" to R.drawable.streaming_skyshowtime,
    "britbox" to R.drawable.streaming_britbox,
    "itvx" to R.drawable.streaming_itvx,
    "iplayer" to R.drawable.streaming_iplayer,
    "sky" to R.drawable.streaming_sky,
    "channel4" to R.drawable.streaming_channel4,
    "shudder" to R.drawable.streaming_shudder,
    "discovery" to R.drawable.streaming_discovery,
)
