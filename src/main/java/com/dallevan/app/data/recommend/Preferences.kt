/*
 * Holds genre, director and cast feature scores and their contributions; vector returns the live
 * map itself, so edits to it persist.
 */
package com.dallevan.app.data.recommend

class Preferences(
  val genre: MutableMap<String, Double> = mutableMapOf(),
  val director: MutableMap<String, Double> = mutableMapOf(),
  val cast: MutableMap<String, Double> = mutableMapOf(),
  /** 每個特徵被哪些項目貢獻。 */
  val contributions: MutableMap<String, MutableList<Contribution>> = mutableMapOf(),
) {
  fun vector(category: Category): MutableMap<String, Double> = when (category) {
    Category.GENRE -> genre
    Category.DIRECTOR -> director
    Category.CAST -> cast
  }

  /**
   * Empty maps and all-zero scores both give false.
   */
  fun has(category: Category): Boolean = vector(category).values.any { it != 0.0 }
}
