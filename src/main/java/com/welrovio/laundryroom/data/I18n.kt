package com.welrovio.laundryroom.data

import android.content.Context
import android.os.Build

/** Translate a UI string (see [I18n]). */
fun tr(s: String): String = I18n.tr(s)

/**
 * UI localization. Strings are translated from their English source at runtime
 * using exact-sentence lookups plus patterns. English passes through unchanged.
 *
 * The translation maps are JSON files: `assets/i18n/<lang>.json` (bundled) and
 * `filesDir/i18n-<lang>.json` (downloaded from the server, preferred when present).
 * Each has three sections:
 *   { "version": "…", "exact": {en: tr}, "pats": [[enPat, trPat], …] }
 *
 * `{N}` captures one dynamic value; a `{N#}` capture must be numeric.
 */
object I18n {
    private lateinit var appContext: Context

    /** Supported languages: the English source plus these four. */
    val LANGS = listOf("en", "zh", "da", "fi", "sv")

    /**
     * Interface-language choices with their display names. "auto" = follow the
     * device, and is the default.
     */
    val CHOICES: List<Pair<String, String>> = listOf(
        "auto" to "Automatic",
        "en" to "English",
        "zh" to "\u4E2D\u6587\uFF08\u7B80\u4F53\uFF09",
        "da" to "Dansk",
        "fi" to "Suomi",
        "sv" to "Svenska",
    )

    @Volatile private var engine: Engine = Engine("en", emptyMap(), emptyList())

    /**
     * The application context is kept so that no Activity is retained.
     */
    fun init(context: Context) { appContext = context.applicationContext; reload() }

    /**
     * The user's chosen interface language: "auto" (follow the device), or an
     * explicit "en"/"zh"/"da"/"fi"/"sv". Without a stored choice, API 33+ falls
     * back to the OS per-app locale if it is a supported language.
     */
    fun choice(context: Context): String =
        context.getSharedPreferences("i18n", Context.MODE_PRIVATE).getString("choice", null)
            ?: if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val tag = context.getSystemService(android.app.LocaleManager::class.java)
                    ?.applicationLocales?.get(0)?.language
                // A per-app locale outside LANGS is treated as "auto".
                if (tag != null && norm(tag) in LANGS) norm(tag) else "auto"
            } else "auto"

    /** Persist the choice and apply it (API 33+: also the OS per-app locale), then reload. */
    fun setChoice(context: Context, choice: String) {
        context.getSharedPreferences("i18n", Context.MODE_PRIVATE)
            .edit().putString("choice", choice).apply()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(android.app.LocaleManager::class.java)
                ?.applicationLocales = if (choice == "auto") {
                // Clear the override → revert to the device's own language list.
                android.os.LocaleList.getEmptyLocaleList()
            } else {
                // Chinese: pin it to simplified script (zh-Hans).
                android.os.LocaleList.forLanguageTags(if (choice == "zh") "zh-Hans" else choice)
            }
        }
        reload()
    }

    /** Device language best match (first device locale we ship), else English. */
    fun autoLang(): String {
        val dev = android.os.LocaleList.getDefault()
        // The first device locale we ship wins. For example, [de, sv, en] gives "sv".
        for (i in 0 until dev.size()) norm(dev[i].language).let { if (it in LANGS) return it }
        return "en"
    }
    /**
     * This lowercases the code, for example "SV" becomes "sv".
     */
    private fun norm(l: String) = l.lowercase()

    /** The EFFECTIVE language: an explicit choice, or the device's for "auto". */
    @Volatile var lang: String = "en"; private set
    /** Version of the language dataset in use, or null if it has none. */
    @Volatile var version: String? = null; private set

    fun reload() {
        // Before init() this is a no-op.
        val ctx = if (::appContext.isInitialized) appContext else return
        val c = choice(ctx)
        lang = if (c == "auto") autoLang() else c
        // If loading fails, translation passes through as English, but lang still reports the
        // chosen language.
        engine = if (lang == "en") Engine("en", emptyMap(), emptyList())
                 else (load(ctx, lang) ?: Engine("en", emptyMap(), emptyList()))
        version = engine.ver
    }

    /** Load local JSON for a lang: server-downloaded copy if present, else the bundled asset. */
    private fun load(ctx: Context, l: String): Engine? {
        val txt = try {
            val f = java.io.File(ctx.filesDir, "i18n-$l.json")
            if (f.exists()) f.readText()
            else ctx.assets.open("i18n/$l.json").bufferedReader().readText()
        } catch (e: Exception) { try { ctx.assets.open("i18n/$l.json").bufferedReader().readText() } catch (e2: Exception) { null } }
            ?: return null
        return parse(l, txt) ?: try { parse(l, ctx.assets.open("i18n/$l.json").bufferedReader().readText()) } catch (e: Exception) { null }
    }

    private fun parse(l: String, txt: String): Engine? = try {
        val obj = org.json.JSONObject(txt)
        // version is read as soon as the JSON object parses, and recorded on the engine.
        val ver = obj.optString("version").ifEmpty { null }
        val ex = obj.optJSONObject("exact") ?: org.json.JSONObject()
        val exact = HashMap<String, String>(ex.length() * 2)
        ex.keys().forEach { k -> exact[k] = ex.getString(k) }
        val pa = obj.optJSONArray("pats")
        val pats = ArrayList<Pair<String, String>>()
        // Each pats entry must be an array of at least two strings. Otherwise the whole file is
        // rejected.
        if (pa != null) for (i in 0 until pa.length()) { val a = pa.getJSONArray(i); pats.add(a.getString(0) to a.getString(1)) }
        Engine(l, exact, pats).also { it.ver = ver }
    } catch (e: Exception) { null }

    /**
     * Refresh the active language's dataset from the server and cache it in
     * filesDir. `fetch(path)` returns the `/i18n/<lang>.json` body. Any miss
     * keeps serving the current (bundled or previously-downloaded) translation.
     */
    fun refreshFromServer(fetch: (path: String) -> String?) {
        val ctx = if (::appContext.isInitialized) appContext else return
        val l = lang
        if (l == "en") return
        // An exception from fetch counts as a miss.
        val txt = try { fetch("/i18n/${l}.json") } catch (e: Exception) { null } ?: return
        // The body is parsed before it is written, so a malformed response never replaces the
        // cached file.
        val fresh = parse(l, txt) ?: return
        // A failed write is ignored. The fresh dataset still applies until the next reload.
        try { java.io.File(ctx.filesDir, "i18n-$l.json").writeText(txt) } catch (_: Exception) {}
        // The new dataset is adopted only if the language did not change while fetch ran.
        if (lang == l) { engine = fresh; version = fresh.ver }
    }

    /** Translate an English-rendered string to the active locale. */
    fun tr(s: String): String = engine.tr(s)

    class Engine(val lang: String, private val exact: Map<String, String>, rawPats: List<Pair<String, String>>) {
        internal var ver: String? = null
        // A pattern is "pre" {N} [mid]{M} ... "post"; number captures append "#".
        internal class Pat(val re: Regex, val order: List<Int>, val raw: List<Boolean>, val v: String, val pre: String, val post: String)
        // Each English pattern is split at its {N} or {N#} marks into literal pieces and capture
        // groups. Sorting by literal length (prefix plus suffix) means the most specific pattern
        // is tried first, and the first match wins.
        private val pats: List<Pat> = rawPats.map { (e, v) ->
            val parts = e.split(Regex("\\{(\\d#?)\\}"))
            val marks = Regex("\\{(\\d#?)\\}").findAll(e).map { it.groupValues[1] }.toList()
            val rx = StringBuilder("^")
            val order = ArrayList<Int>(); val raw = ArrayList<Boolean>()
            parts.forEachIndexed { i, p ->
                rx.append(Regex.escape(p).takeIf { p.isNotEmpty() } ?: "")
                if (i < marks.size) {
                    // The slot number is a single digit, so only {0}..{9} exist. Recording it lets
                    // the translation reorder the values.
                    val tok = marks[i]; order.add(tok[0] - '0')
                    val next = parts.getOrNull(i + 1)
                    // A capture wrapped in straight or curly quotes on both sides is kept
                    // verbatim. Any other capture is translated in turn.
                    val quoted = (p.endsWith("\u201C") || p.endsWith("\"")) && (next != null && (next.startsWith("\u201D") || next.startsWith("\"")))
                    raw.add(quoted)
                    // A numeric capture accepts an optional sign (ASCII plus, hyphen or U+2212
                    // minus) and one decimal part with a dot or comma. For example, "{0#} kg"
                    // matches "−1,5 kg" but not "some kg".
                    rx.append(if (tok.length > 1) "([+\u2212-]?\\d+(?:[.,]\\d+)?)" else "(.+?)")
                }
            }
            /**
             * DOT_MATCHES_ALL lets captures span newlines. pre and post are kept so core() can
             * reject a pattern without running the regex.
             */
            rx.append("$"); Pat(Regex(rx.toString(), RegexOption.DOT_MATCHES_ALL), order, raw, v, parts.first(), if (parts.size > 1) parts.last() else "")
        }.sortedByDescending { it.pre.length + it.post.length }

        // This is an access-ordered LRU capped at 4000 entries. A get reorders the map, so every
        // access, reads included, is synchronized.
        private val cache = object : LinkedHashMap<String, String>(512, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 4000
        }

        fun tr(s: String): String {
            if (lang == "en") return s
            // Any Latin letter?
            if (!s.any { (it in 'A'..'Z') || (it in 'a'..'z') }) return s
            synchronized(cache) { cache[s]?.let { return it } }
            // Surrounding whitespace is split off and reattached. For example, "  Wash \n" looks
            // up "Wash" and then restores the spaces and newline.
            val m = Regex("^(\\s*)([\\s\\S]*?)(\\s*)$").find(s)!!
            val body = core(m.groupValues[2], 0)
            // Misses are cached as themselves, so repeated untranslatable strings skip the pattern
            // scan.
            val out = if (body != null) m.groupValues[1] + body + m.groupValues[3] else s
            synchronized(cache) { cache[s] = out }
            return out
        }

        private fun core(s: String, depth: Int): String? {
            exact[s]?.let { return it }
            date(s)?.let { return it }
            // Beyond depth 2, only exact and date lookups apply. This bounds recursion through
            // nested captures.
            if (depth > 2) return null
            for (p in pats) {
                if (!s.startsWith(p.pre) || !s.endsWith(p.post)) continue
                val mm = p.re.find(s) ?: continue
                val caps = HashMap<Int, String>()
                p.order.forEachIndexed { gi, slot -> caps[slot] = if (p.raw[gi]) mm.groupValues[gi + 1] else sub(mm.groupValues[gi + 1], depth + 1) }
                // Only {digit} placeholders in the translation are filled. A slot the English
                // pattern never captured becomes an empty string.
                return Regex("\\{(\\d)\\}").replace(p.v) { caps[it.groupValues[1].toInt()] ?: "" }
            }
            return null
        }

        // Translate a capture: one without Latin letters stays as is; otherwise its trimmed body is translated.
        private fun sub(g: String, depth: Int): String {
            val sm = Regex("^(\\s*)([\\s\\S]*?)(\\s*)$").find(g)!!
            val b = sm.groupValues[2]
            if (!b.any { (it in 'A'..'Z') || (it in 'a'..'z') }) return g
            return core(b, depth)?.let { sm.groupValues[1] + it + sm.groupValues[3] } ?: g
        }

        // Only the first character is raised, and only when the English source started with an
        // uppercase letter.
        private fun cap(s: String, like: String): String = if (like.firstOrNull()?.isUpperCase() == true && s.isNotEmpty()) s[0].uppercase() + s.substring(1) else s

        // m is 0-based. For d=5, m=2 this gives zh "3月5日", fi "5.3.", da "5. mar." and sv "5 mar".
        private fun dm(d: Int, m: Int): String = when (lang) {
            "zh" -> "${m + 1}\u6708${d}\u65E5"
            "fi" -> "$d.${m + 1}."
            "da" -> "$d. ${moN["da"]!![m]}."
            else -> "$d ${moN["sv"]!![m]}"
        }

        private val rel = mapOf(
            "zh" to listOf("\u4ECA\u5929", "\u660E\u5929", "\u6628\u5929"),
            "sv" to listOf("idag", "imorgon", "ig\u00E5r"),
            "da" to listOf("i dag", "i morgen", "i g\u00E5r"),
            "fi" to listOf("t\u00E4n\u00E4\u00E4n", "huomenna", "eilen"),
        )
        private val wd = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        private val wdN = mapOf(
            "zh" to listOf("\u5468\u65E5", "\u5468\u4E00", "\u5468\u4E8C", "\u5468\u4E09", "\u5468\u56DB", "\u5468\u4E94", "\u5468\u516D"),
            "sv" to listOf("s\u00F6n", "m\u00E5n", "tis", "ons", "tors", "fre", "l\u00F6r"),
            "da" to listOf("s\u00F8n", "man", "tir", "ons", "tor", "fre", "l\u00F8r"),
            "fi" to listOf("su", "ma", "ti", "ke", "to", "pe", "la"),
        )
        private val wdl = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
        private val wdlN = mapOf(
            "zh" to listOf("\u661F\u671F\u65E5", "\u661F\u671F\u4E00", "\u661F\u671F\u4E8C", "\u661F\u671F\u4E09", "\u661F\u671F\u56DB", "\u661F\u671F\u4E94", "\u661F\u671F\u516D"),
            "sv" to listOf("s\u00F6ndag", "m\u00E5ndag", "tisdag", "onsdag", "torsdag", "fredag", "l\u00F6rdag"),
            "da" to listOf("s\u00F8ndag", "mandag", "tirsdag", "onsdag", "torsdag", "fredag", "l\u00F8rdag"),
            "fi" to listOf("sunnuntai", "maanantai", "tiistai", "keskiviikko", "torstai", "perjantai", "lauantai"),
        )
        private val mo = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        private val moN = mapOf(
            "sv" to listOf("jan", "feb", "mar", "apr", "maj", "jun", "jul", "aug", "sep", "okt", "nov", "dec"),
            "da" to listOf("jan", "feb", "mar", "apr", "maj", "jun", "jul", "aug", "sep", "okt", "nov", "dec"),
        )
        private val time = "((?:,? (?:at )?\\d{1,2}[:.]\\d{2}(?:[\u2013-]\\d{1,2}[:.]\\d{2})?)?)"
        private val relRe = Regex("^(today|tomorrow|yesterday)$time$", RegexOption.IGNORE_CASE)
        private val wdmRe = Regex("^(Sun|Mon|Tue|Wed|Thu|Fri|Sat),? (\\d{1,2}) (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)((?: \\d{4})?)$time$")
        private val dmRe = Regex("^(\\d{1,2}) (Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)((?: \\d{4})?)$")

        private fun date(s: String): String? {
            // Date handling exists only for zh, sv, da and fi.
            val r = rel[lang] ?: return null
            relRe.find(s)?.let {
                val kind = listOf("today", "tomorrow", "yesterday").indexOf(it.groupValues[1].lowercase())
                // A time suffix is normalized to a single space. For example, "Tomorrow at 9:30"
                // becomes "Imorgon 9:30" in sv.
                return cap(r[kind], it.groupValues[1]) + it.groupValues[2].replace(Regex("^,? (?:at )?"), " ")
            }
            wdmRe.find(s)?.let {
                val wdx = wdN[lang]!!
                val widx = wd.indexOf(it.groupValues[1])
                val dan = it.groupValues[2].toInt(); val midx = mo.indexOf(it.groupValues[3])
                val yr = it.groupValues[4]; val t = it.groupValues[5].replace(Regex("^,? (?:at )?"), " ")
                // zh and fi weekday names keep their own case.
                val wdTr = if (lang == "zh" || lang == "fi") wdx[widx] else cap(wdx[widx], it.groupValues[1])
                val dmTr = dm(dan, midx)
                // Chinese puts the date before the weekday.
                val head = if (lang == "zh") "$dmTr $wdTr" else "$wdTr $dmTr"
                return head + yr + t
            }
            dmRe.find(s)?.let { return dm(it.groupValues[1].toInt(), mo.indexOf(it.groupValues[2])) + it.groupValues[3] }
            wd.indexOf(s).let { if (it >= 0) return cap(wdN[lang]!![it], s) }
            wdl.indexOf(s).let { if (it >= 0) return cap(wdlN[lang]!![it], s) }
            // A lowercase full weekday stays lowercase in the translation.
            val li = wdl.map { it.lowercase() }.indexOf(s); if (li >= 0) return wdlN[lang]!![li]
            val mi = mo.indexOf(s)
            // zh and fi render a lone month as its number, for example "Mar" becomes "3月" or "3.".
            if (mi >= 0) return if (lang == "zh") "${mi + 1}\u6708" else if (lang == "fi") "${mi + 1}." else cap(moN[lang]!![mi], s)
            return null
        }
    }
}
