package com.welrovio.laundryroom.data

/**
 * A request with the actions that answer it. Actions carry a `key` and an optional `input`
 * (title and placeholder for a one-line note).
 */
data class Ask(
    val id: String,
    val kind: String?,
    val tone: String?,
    val title: String,
    val body: String?,
    val machine: Int?,
    /** Raw server-clock seconds; `untilMs` maps it onto this device's clock. */
    val untilTs: Double?,
    val actions: List<Action>,
    val image: String? = null,
    val imageShape: String? = null,
) {
    data class Action(
        val key: String,
        val label: String,
        val style: String?,
        val inputTitle: String?,  // set when the action takes a one-line note
        val inputPlaceholder: String?,
    )

    /** Absolute local-clock expiry, or null. */
    val untilMs: Long? get() = untilTs?.let { ServerTime.localMs(it) }

    companion object {
        const val START = "start"

        /**
         * Returns null when there is no id, so callers skip the entry. A missing title becomes
         * empty and a blank body becomes null.
         */
        fun from(j: Map<String, Any?>): Ask? {
            val id = str(j, "id") ?: return null
            return Ask(
                id = id,
                kind = str(j, "kind"),
                tone = str(j, "tone"),
                title = str(j, "title").orEmpty(),
                body = str(j, "body")?.takeIf { it.isNotBlank() },
                machine = int(j, "machine"),
                untilTs = double(j, "untilTs"),
                actions = objects(j, "actions").mapNotNull { a ->
                    val key = str(a, "key") ?: return@mapNotNull null
                    // Actions without a key were dropped above, and the label falls back to the
                    // key. Both input fields come from the same "input" object and may each be
                    // absent.
                    Action(
                        key = key,
                        label = str(a, "label") ?: key,
                        style = str(a, "style"),
                        inputTitle = obj(a, "input")?.let { str(it, "title") },
                        inputPlaceholder = obj(a, "input")?.let { str(it, "placeholder") },
                    )
                },
                image = str(j, "image"),
                imageShape = str(j, "imageShape"),
            )
        }
    }
}
