package com.dallevan.app.data.addon

import com.dallevan.app.data.model.AddonManifest
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Pure helpers backing multi-language subtitle search over Stremio subtitle
 * addons — no Android or network dependencies.
 */

/**
 * True when [manifest] advertises a Stremio `subtitles` resource covering a
 * title of [type] with the given [id]. Handles both resource shorthands
 * (`"subtitles"`) and the expanded object form
 * (`{ "name": "subtitles", "types": [...], "idPrefixes": [...] }`).
 */
fun AddonManifest.offersSubtitles(type: String, id: String): Boolean {
    for (resource in resources) {
        var name: String? = null
        var resTypes: List<String> = emptyList()
        var idPrefixes: List<String> = emptyList()
        when (resource) {
            is JsonPrimitive -> name = resource.contentOrNull
            is JsonObject -> {
                name = (resource["name"] as? JsonPrimitive)?.contentOrNull
                resTypes = resource.strings("types")
                idPrefixes = resource.strings("idPrefixes")
            }
            else -> Unit
        }
        if (name != "subtitles") continue
        val effectiveTypes = resTypes.ifEmpty { types }
        val effectivePrefixes = idPrefixes.ifEmpty { this.idPrefixes }
        val typeOk = effectiveTypes.isEmpty() || type in effectiveTypes
        val idOk = effectivePrefixes.isEmpty() || effectivePrefixes.any { id.startsWith(it) }
        if (typeOk && idOk) return true
    }
    return false
}

private fun JsonObject.strings(key: String): List<String> {
    val arr = this[key] as? JsonArray ?: return emptyList()
    return arr.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
}

/**
 * Canonical ISO-639-1 key for a language id the addon may report — accepts
 * 2-letter codes, ISO-639-2 codes ("eng", "jpn" …), locale tags
 * ("en-US") and English language names ("English"). Null for empty input.
 */
fun languageKey(raw: String?): String? {
    val code = raw?.trim()?.lowercase().orEmpty()
    if (code.isEmpty()) return null
    val base = code.substringBefore('-').substringBefore('_')
    if (base.length == 2) return base
    ISO3_TO_ISO1[base]?.let { return it }
    // Full English names ("English") resolve through the JVM's locale tables.
    for (iso in Locale.getISOLanguages()) {
        if (Locale(iso).getDisplayLanguage(Locale.ENGLISH).equals(code, ignoreCase = true)) {
            return iso
        }
    }
    return null
}

/** A human-readable, English language name for label display. */
fun languageDisplayName(raw: String?): String {
    val key = languageKey(raw)
    val name = key?.let { Locale(it).getDisplayLanguage(Locale.ENGLISH) }
    return when {
        !name.isNullOrBlank() && !name.equals(key, ignoreCase = true) -> name
        !raw.isNullOrBlank() -> raw.trim().uppercase()
        else -> "Unknown"
    }
}

/** Map addon payloads to [AddonSubtitle]s, keeping only http(s) URLs, one entry per URL. */
fun List<StremioSubtitle>.toAddonSubtitles(addonName: String): List<AddonSubtitle> =
    mapNotNull { sub ->
        val url = sub.url?.trim().orEmpty()
        if (!url.startsWith("https://") && !url.startsWith("http://")) return@mapNotNull null
        AddonSubtitle(
            addonName = addonName,
            languageCode = sub.lang?.trim().orEmpty(),
            languageName = languageDisplayName(sub.lang),
            url = url,
        )
    }.distinctBy { it.url }

/**
 * Build the picker/download list: at most [perLanguage] per language, the
 * chosen [preferredLanguage] first, capped at [total] entries overall.
 */
fun rankSubtitles(
    found: List<AddonSubtitle>,
    preferredLanguage: String?,
    perLanguage: Int = 5,
    total: Int = 60,
): List<AddonSubtitle> {
    val preferred = languageKey(preferredLanguage)
    val byLanguage = found.groupBy { languageKey(it.languageCode) ?: it.languageName.lowercase() }
    val languageOrder = byLanguage.entries.sortedWith(
        compareBy({ if (it.key == preferred) 0 else 1 }, { it.value.first().languageName }),
    )
    return languageOrder
        .flatMap { (_, group) -> group.take(perLanguage) }
        .take(total)
}

/** ISO-639-2 → ISO-639-1. */
private val ISO3_TO_ISO1: Map<String, String> by lazy {
    val map = mutableMapOf<String, String>()
    for (code in Locale.getISOLanguages()) {
        runCatching { map[Locale(code).isO3Language] = code }
    }
    map.putAll(OLD_ISO3)
    map
}

// ISO-639-2 aliases the JVM locale tables don't cover.
private val OLD_ISO3 = mapOf(
    "" to "", "" to "", "" to "", "" to "", "" to "",
    "" to "", "" to "", "per" to "", "" to "", "" to "",
    "" to "", "" to "", "" to "", "" to "", "" to "",
    "" to "", "" to "", "mac" to "", "" to "", "may" to "",
)
