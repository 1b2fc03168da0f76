package com.dallevan.app.data.recommend

/** 内容大类。 */
enum class Category { GENRE, DIRECTOR, CAST }

/** The categories compared, in scoring order. */
val CATEGORIES: List<Category> = Category.entries

/** Weight of [category] in a candidate's score: genres count double. */
fun categoryWeight(category: Category): Double = if (category == Category.GENRE) 2.0 else 1.0
