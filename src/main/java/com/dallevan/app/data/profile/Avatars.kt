package com.dallevan.app.data.profile

import com.dallevan.app.R

/** The avatar presets a profile picks from, in the order the editor shows them. */
val AVATARS: List<Avatar> = listOf(
    Avatar("sun", "Sun", R.drawable.avatar_sun),
    Avatar("ocean", "Ocean", R.drawable.avatar_ocean),
    Avatar("leaf", "Leaf", R.drawable.avatar_leaf),
    Avatar("berry", "Berry", R.drawable.avatar_berry),
    Avatar("coral", "Coral", R.drawable.avatar_coral),
    Avatar("night", "Night", R.drawable.avatar_night),
)

/** The preset with [id]; an id this version doesn't know shows the first preset. */
fun avatarById(id: String): Avatar = AVATARS.firstOrNull { it.id == id } ?: AVATARS.first()
