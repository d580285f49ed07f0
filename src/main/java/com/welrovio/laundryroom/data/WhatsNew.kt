package com.welrovio.laundryroom.data

// What changed in a version: the version string and its non-blank bullet items.
data class WhatsNew(val version: String, val items: List<String>) {
    companion object {
        fun from(j: Map<String, Any?>): WhatsNew? {
            // Without a version the whole entry is null, whatever its items.
            val v = str(j, "version") ?: return null
            val items = j.strings("items").filter { it.isNotBlank() }
            return WhatsNew(v, items)
        }
    }
}
