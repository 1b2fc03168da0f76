/*
 * Maps addon catalogs onto a fixed table of streaming services and keeps per-service visibility
 * and order as marker ids in shared sets and lists. Catalog names, or ids as a fallback, are split
 * into tokens and matched against each service's words to pick one service id. Visibility is
 * stored in a set of hidden row ids holding "streaming:" and "streaming-on:" markers. Ordering is
 * stored as "streaming:" entries mixed into a general row order list.
 */
package com.dallevan.app.data.provider

import com.dallevan.app.data.model.AddonCatalogDef

/**
 * Words this long may match inside the joined tokens, so "paramount" is found in "Paramount_Plus",
 * while "max" must be a whole token.
 */
private const val LONG_WORD = 7

/**
 * Fewer distinct matched services than this makes streamingServiceCatalogs return nothing.
 */
private const val MIN_SERVICES_FOR_SERVICE_ADDON = 3

/**
 * Entry order is the canonical order used by orderServices, and on equal word length the earlier
 * service wins. Services with off = true stay hidden until switched on.
 */
val STREAMING_SERVICES: List<StreamingService> =
    listOf(
        StreamingService("netflix", "Netflix", listOf("netflix", "nfx")),
        StreamingService("prime", "Prime Video", listOf("prime", "primevideo", "amazon", "amp")),
        StreamingService("apple", "Apple TV+", listOf("apple", "appletv", "atp")),
        StreamingService("max", "HBO Max", listOf("hbo", "hbomax", "hbm", "max")),
        StreamingService("disney", "Disney+", listOf("disney", "disneyplus", "dnp")),
        StreamingService("paramount", "Paramount+", listOf("paramount", "paramountplus", "pmp")),
        StreamingService("hulu", "Hulu", listOf("hulu", "hlu")),
        StreamingService("peacock", "Peacock", listOf("peacock", "pcp")),
        StreamingService("iplayer", "BBC iPlayer", listOf("iplayer", "bbciplayer")),
        StreamingService("shudder", "Shudder", listOf("shudder", "shd")),
        StreamingService("crunchyroll", "Crunchyroll", listOf("crunchyroll", "cru"), off = true),
        StreamingService("skyshowtime", "SkyShowtime", listOf("skyshowtime", "sst"), off = true),
        StreamingService("britbox", "BritBox", listOf("britbox", "bbo"), off = true),
        StreamingService("itvx", "ITVX", listOf("itvx", "itv"), off = true),
        StreamingService("channel4", "Channel 4", listOf("channel4", "all4", "al4"), off = true),
        StreamingService("discovery", "Discovery+", listOf("discovery", "discoveryplus", "dpe"), off = true),
        StreamingService("sky", "Sky", listOf("sky", "sgo"), off = true),
        StreamingService("acorn", "Acorn TV", listOf("acorn", "acorntv", "act"), off = true),
        StreamingService("canal", "Canal+", listOf("canal", "canalplus", "cpd"), off = true),
        StreamingService("claro", "Claro video", listOf("claro", "clarovideo", "clv"), off = true),
        StreamingService("criterion", "Criterion Channel", listOf("criterion", "crc"), off = true),
        StreamingService(
            "curiosity",
            "Curiosity Stream",
            listOf("curiosity", "curiositystream", "cts"),
            off = true,
        ),
        StreamingService("globoplay", "Globoplay", listOf("globoplay", "gop"), off = true),
        StreamingService("hayu", "Hayu", listOf("hayu", "hay"), off = true),
        StreamingService("iqiyi", "iQIYI", listOf("iqiyi", "iqi"), off = true),
        StreamingService(
            "jiohotstar",
            "JioHotstar",
            listOf("jiohotstar", "hotstar", "jhs"),
            off = true,
        ),
        StreamingService("magellan", "MagellanTV", listOf("magellantv", "magellan", "mgl"), off = true),
        StreamingService("movistar", "Movistar+", listOf("movistar", "mp9"), off = true),
        StreamingService("mubi", "MUBI", listOf("mubi", "mbi"), off = true),
        StreamingService("netflixkids", "Netflix Kids", listOf("netflixkids", "nfk"), off = true),
        StreamingService("nlziet", "NLZIET", listOf("nlziet", "nlz"), off = true),
        StreamingService("sonyliv", "Sony LIV", listOf("sonyliv"), off = true),
        StreamingService("starz", "Starz", listOf("starz", "stz"), off = true),
        StreamingService("videoland", "Videoland", listOf("videoland", "vil"), off = true),
        StreamingService("viki", "Viki", listOf("viki", "vik"), off = true),
        StreamingService("zee5", "ZEE5", listOf("zee5", "z5", "zee"), off = true),
    )

private val SERVICES_BY_ID: Map<String, StreamingService> =
    STREAMING_SERVICES.associateBy { it.id }

fun streamingServiceById(id: String): StreamingService? = SERVICES_BY_ID[id]

/**
 * A null label gives an empty list. "HBO Max - Movies" gives [hbo, max, movies].
 */
private fun tokens(text: String?): List<String> =
    (text ?: "").lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }

/**
 * Which service, if any, [name] (or else [id]) names. A word matches as a whole token, or, when it is
 * at least [LONG_WORD] chars long, anywhere inside the joined tokens. The longest matching word wins.
 */
fun serviceOfCatalog(name: String?, id: String): String? {
    // The id is only tried when the name yields no tokens or no match.
    for (label in listOf(name, id)) {
        val parts = tokens(label)
        if (parts.isEmpty()) continue
        val joined = parts.joinToString("")
        var best: Pair<String, Int>? = null
        for (service in STREAMING_SERVICES) {
            for (word in service.words) {
                // For "Netflix Kids" the tokens are [netflix, kids] and the joined string is
                // "netflixkids". "netflix" matches with length 7, and "netflixkids" (11) matches
                // inside the joined string, so netflixkids wins.
                if (parts.contains(word) || (word.length >= LONG_WORD && joined.contains(word))) {
                    // The strict comparison keeps the first match found among equally long words.
                    if (best == null || word.length > best.second) {
                        best = service.id to word.length
                    }
                }
            }
        }
        best?.let { return it.first }
    }
    return null
}

fun streamingServiceCatalogs(catalogs: List<AddonCatalogDef>): List<AddonCatalogDef> {
    // Catalogs with any required extra are skipped.
    val browsable = catalogs.filter { def -> def.allExtras.none { it.isRequired } }
    val services = browsable.mapNotNull { def -> serviceOfCatalog(def.name, def.id)?.let { def to it } }
    // Several catalogs of one service count once toward the threshold.
    val distinctServices = services.map { it.second }.distinct()
    return if (distinctServices.size >= MIN_SERVICES_FOR_SERVICE_ADDON) services.map { it.first } else emptyList()
}

/**
 * Unknown ids and duplicates are dropped, and the result follows table order rather than input
 * order.
 */
fun orderServices(ids: Iterable<String>): List<String> {
    val wanted = ids.toSet()
    return STREAMING_SERVICES.filter { it.id in wanted }.map { it.id }
}

fun serviceRowId(service: String): String = "streaming:$service"

fun serviceOnId(service: String): String = "streaming-on:$service"

/** Services that are off by default only show once their switched-on marker is in [hiddenRowIds]. */
fun isServiceVisible(
    service: String,
    hiddenRowIds: Set<String>,
): Boolean {
    // The hidden marker outranks the switched-on marker.
    if (serviceRowId(service) in hiddenRowIds) return false
    val meta = SERVICES_BY_ID[service]
    // Ids missing from the table are treated as on by default.
    return if (meta != null && meta.off) serviceOnId(service) in hiddenRowIds else true
}

fun withServiceVisible(
    hiddenRowIds: Set<String>,
    service: String,
    visible: Boolean,
): Set<String> {
    // Both markers are removed first, so the result holds at most one marker for this service.
    val cleared = hiddenRowIds - serviceRowId(service) - serviceOnId(service)
    // Hiding adds the hidden marker for every service, whether it is on or off by default.
    if (!visible) return cleared + serviceRowId(service)
    val meta = SERVICES_BY_ID[service]
    // Showing a default-on service needs no marker. A default-off one needs the switched-on
    // marker.
    return if (meta != null && meta.off) cleared + serviceOnId(service) else cleared
}

fun visibleServices(
    services: List<String>,
    hiddenRowIds: Set<String>,
): List<String> = services.filter { isServiceVisible(it, hiddenRowIds) }

fun isServiceRowId(id: String): Boolean = id.startsWith("streaming:")

fun inUserOrder(
    services: List<String>,
    order: List<String>,
): List<String> {
    // With services [netflix, hulu, max] and order [home, streaming:max, streaming:netflix],
    // custom is [max, netflix] and the result is [max, netflix, hulu].
    val custom =
        order
            .filter { isServiceRowId(it) }
            .map { it.removePrefix("streaming:") }
            .filter { it in services }
            .distinct()
    // Services not named in the order keep their given order at the end.
    return custom + services.filter { it !in custom.toSet() }
}

/**
 * Returns null when the service is absent or the target index falls outside the list. Moving c by
 * -1 in [a, b, c] gives from 2, to 1, and the result [a, c, b].
 */
fun moveService(
    current: List<String>,
    service: String,
    delta: Int,
): List<String>? {
    val list = current.toMutableList()
    val from = list.indexOf(service)
    val to = from + delta
    if (from < 0 || to < 0 || to >= list.size) return null
    list.removeAt(from)
    list.add(to, service)
    return list
}

/**
 * Existing service entries are dropped, and the given services are appended as row ids after all
 * other rows.
 */
fun withServiceOrder(
    order: List<String>,
    services: List<String>,
): List<String> = order.filterNot { isServiceRowId(it) } + services.map { serviceRowId(it) }

/**
 * Non-service rows come from displayed and service rows from existing, so reordering other rows
 * never disturbs the saved service order.
 */
fun orderKeepingServices(
    displayed: List<String>,
    existing: List<String>,
): List<String> =
    displayed.filterNot { isServiceRowId(it) } +
        existing.filter { isServiceRowId(it) }

/**
 * Uses the same required-extra filter as streamingServiceCatalogs but has no minimum service
 * count. LinkedHashMap keeps services in the order their first catalog appears.
 */
fun serviceCatalogsByService(catalogs: List<AddonCatalogDef>): Map<String, List<AddonCatalogDef>> {
    val map = LinkedHashMap<String, MutableList<AddonCatalogDef>>()
    for (def in catalogs) {
        if (def.allExtras.any { it.isRequired }) continue
        val service = serviceOfCatalog(def.name, def.id) ?: continue
        map.getOrPut(service) { mutableListOf() }.add(def)
    }
    return map
}
