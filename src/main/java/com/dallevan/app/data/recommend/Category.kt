package com.dallevan.app.data.recommend

/** 内容大类。 */
internal enum class Category { GENRE, DIRECTOR, CAST }
