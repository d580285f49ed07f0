package com.welrovio.laundryroom.data

/** A picker option: a machine-readable [value] plus a human [label]. */
data class ChoiceOption(val value: String, val label: String) {
    companion object {
        /**
         * Options without a value are dropped, and a missing label shows the value.
         */
        fun list(j: JsonMap, key: String): List<ChoiceOption> = objects(j, key).mapNotNull { o ->
            val v = str(o, "value") ?: return@mapNotNull null
            ChoiceOption(v, str(o, "label") ?: v)
        }
    }
}
