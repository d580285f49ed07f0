package com.welrovio.laundryroom.data

/** A status action offered on an incident. [input] is null when the action asks for no input. */
data class IncAction(
    val key: String,
    val label: String,
    val style: String?,
    val input: Input?,
) {
    data class Input(val title: String, val placeholder: String, val optional: Boolean, val photo: Boolean, val max: Int)

    companion object {
        fun from(j: Map<String, Any?>): IncAction? {
            // An action without a key is dropped; a missing label falls back to the key.
            val key = str(j, "key") ?: return null
            val input = obj(j, "input")?.let {
                // Absent input fields default to optional, no photo, and a limit of 300.
                Input(str(it, "title") ?: "", str(it, "placeholder") ?: "", bool(it, "optional") ?: true, bool(it, "photo") ?: false, int(it, "max") ?: 300)
            }
            return IncAction(key, str(j, "label") ?: key, str(j, "style"), input)
        }
    }
}
