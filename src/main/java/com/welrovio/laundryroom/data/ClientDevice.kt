package com.welrovio.laundryroom.data

// Which phones and browsers have the app open.

data class ClientDevice(
    val client: String?,
    val kind: String,
    val version: String?,
    val device: String?,
    val seen: String?,
    val since: String?,
) {
    // Kind and version, plus "on <device>" only for web or unknown clients.
    val label: String get() {
        // Only web or unknown clients name the device, giving "<kind> <version> on <device>";
        // other clients show kind and version only.
        val dev = if (client == "web" || client == null) device else null
        val onDevice = dev?.let { "on $it" }
        return listOfNotNull(kind, version, onDevice).joinToString(" ")
    }

    companion object {
        fun from(j: Map<String, Any?>): ClientDevice? {
            // An entry without a kind yields null, so callers must skip it.
            val kind = str(j, "kind") ?: return null
            return ClientDevice(
                client = str(j, "client"),
                kind = kind,
                version = str(j, "version"),
                device = str(j, "device"),
                seen = str(j, "seen"),
                since = str(j, "since"),
            )
        }
    }
}
