/*
 * Builds a Preferences from interactions, skipping any whose id has no features; contributionKey
 * names each feature's contribution list, so GENRE with "drama" gives "genre|drama".
 */
package com.dallevan.app.data.recommend

internal fun contributionKey(category: Category, feature: String): String =
  "${category.name.lowercase()}|$feature"

/**
 * 計算偏好：每筆互動將其權重平均分配到該項目各類別（類型/導演/演員）的特徵，
 * 累加得到每個特徵的偏好分數，並記錄每個特徵的貢獻來源。
 */
internal fun buildPreferences(
  interactions: List<Interaction>,
  featuresById: Map<String, Features>,
): Preferences {
  val prefs = Preferences()
  for (interaction in interactions) {
    val features = featuresById[interaction.id] ?: continue
    for (cat in CATEGORIES) {
      val labels = features.list(cat)
      if (labels.isEmpty()) continue
      // For example, weight 3.0 over genres [a, b, c] gives a share of 1.0 each, and a label
      // listed twice gets two shares.
      val share = interaction.weight / labels.size
      val vector = prefs.vector(cat)
      for (label in labels) {
        vector[label] = (vector[label] ?: 0.0) + share
        prefs.contributions.getOrPut(contributionKey(cat, label)) { mutableListOf() }
          .add(Contribution(interaction.id, interaction.title, interaction.kind, share))
      }
    }
  }
  return prefs
}
