package com.welrovio.laundryroom.data

/**
 * Settings as sent by the host: the editable [fields], the raw [json] and the [tabs]
 * that group them.
 */
data class AdminSettings(
    val fields: List<Field>,
    val json: String?,
    val tabs: List<Tab> = emptyList(),
) {
    data class Field(
        val key: String,
        val group: String?,
        val label: String,
        val help: String?,
        val type: String,
        val text: String,          // current value (bools as "true"/"false")
        val changed: Boolean,
        val min: Int?, val max: Int?,
        val unit: String?,
        val options: List<ChoiceOption>,
        val tab: String? = null,
        val app: Boolean = true,
        val sensitive: Boolean = false,
        val changedBy: String? = null,
        val changedAt: String? = null,
    ) {
        /**
         * Only the exact text "true" is on; "TRUE", "1" or an empty value all read as off.
         */
        val isOn get() = text == "true"
        /** "min–max." for ints with both bounds, followed by [help]; null when both are absent. */
        val hint: String? get() {
            val r = if (type == "int" && min != null && max != null) "$min–$max." else null
            // With min 1, max 10 and no help this gives "1–10."; with neither part the empty join
            // becomes null.
            return listOfNotNull(r, help).joinToString(" ").ifEmpty { null }
        }
    }

    /** A settings tab: an emoji, a label and the names of the groups it holds. */
    data class Tab(val key: String, val emoji: String, val label: String, val groups: List<String>)

    /** Fields grouped by [Field.group] in order of first appearance; ungrouped ones go under "Other". */
    val groups: List<Pair<String, List<Field>>>
        get() = fields.groupBy { it.group ?: "Other" }.map { (name, fs) -> name to fs }

    /**
     * Groups narrowed to [tab]: fields with no tab of their own show in every tab.
     * A non-blank [query] ignores the tab and matches label + help + group name instead.
     * Empty groups are dropped.
     */
    fun groupsIn(tab: String?, query: String = ""): List<Pair<String, List<Field>>> {
        // A query of only spaces trims to empty, so the tab filter applies instead.
        val q = query.trim().lowercase()
        return groups.mapNotNull { (name, fs) ->
            val vis = fs.filter { f ->
                if (q.isNotEmpty())
                    "${f.label} ${f.help ?: ""} $name".lowercase().contains(q)
                else
                    tab == null || f.tab == null || f.tab == tab
            }
            if (vis.isEmpty()) null else name to vis
        }
    }

    /** Edited values that differ from the current ones — key → value coerced per type.
     *  Ints that don't parse are kept as strings. */
    fun changes(edits: Map<String, String>): Map<String, Any> {
        val out = mutableMapOf<String, Any>()
        for (f in fields) {
            // Only keys present in [fields] are considered, so edits for unknown keys are silently
            // ignored.
            val v = edits[f.key] ?: continue
            // Compares the raw edit with the raw current text, so an edit of " 5 " against "5"
            // still counts as a change and is sent as the int 5.
            if (v == f.text) continue
            out[f.key] = when (f.type) {
                "bool" -> v == "true"
                "int"  -> v.trim().toIntOrNull() ?: v
                else   -> v
            }
        }
        return out
    }

    companion object {
        fun from(j: Map<String, Any?>): AdminSettings {
            val fields = j.objects("fields").mapNotNull { o ->
                val key = o.str("key") ?: return@mapNotNull null
                Field(
                    key = key,
                    group = o.str("group"),
                    label = o.str("label") ?: key,
                    help = o.str("help")?.takeIf { it.isNotBlank() },
                    type = o.str("type") ?: "text",
                    text = o.str("value") ?: "",
                    changed = o.bool("changed") ?: false,
                    min = o.int("min"), max = o.int("max"),
                    unit = o.str("unit")?.takeIf { it.isNotBlank() },
                    options = ChoiceOption.list(o, "options"),
                    tab = o.str("tab"),
                    app = o.bool("app") ?: true,
                    sensitive = o.bool("sensitive") ?: false,
                    changedBy = o.str("changedBy"),
                    changedAt = o.str("changedAt")
                )
            }
            val tabs = j.objects("tabs").mapNotNull { t ->
                val k = t.str("key") ?: return@mapNotNull null
                Tab(
                    key = k,
                    emoji = t.str("emoji") ?: "",
                    label = t.str("label") ?: "",
                    groups = t.objects("groups").mapNotNull { it.str("name") }
                )
            }
            return AdminSettings(fields, j.str("json"), tabs)
        }
    }
}
