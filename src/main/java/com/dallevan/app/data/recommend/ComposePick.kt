package com.dallevan.app.data.recommend

/** 多样性入参最小结构。 */
interface ComposePick { val id: String; val genre: String?; val score: Double }
