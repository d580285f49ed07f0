package com.welrovio.laundryroom.data

/** A property (residence community) as listed by the directory. */
data class Property(
    val id: String,
    val name: String,
    val address: String?,
    val postal: String?,
    val city: String?,
    val operator: String?,
    // Optional operator logo (https only).
    val operatorLogo: String? = null,
    val operatorLogoDark: String? = null,
    val server: String,
    val demo: Boolean,
    val distanceKm: Double?,
) {
    /** "address, postal city" for the list row. */
    val line: String get() = listOfNotNull(address, listOfNotNull(postal, city).joinToString(" ").ifBlank { null }).joinToString(", ")

    companion object {
        fun from(j: Map<String, Any?>): Property? {
            val id = j.str("id") ?: return null
            // Never follow a property to a plain-http backend: it would send sessions and tickets in the clear.
            // If the directory lists one, the property is dropped.
            val server = j.str("server")?.takeIf { it.startsWith("https://") } ?: return null
            // A missing name makes this call return null. An absent demo counts as false, and an
            // absent distanceKm stays null.
            return Property(
                id = id,
                name = j.str("name") ?: return null,
                address = j.str("address"), postal = j.str("postal"), city = j.str("city"),
                operator = j.str("operator"),
                // A directory-supplied logo must also be https; drop anything else.
                operatorLogo = j.str("operatorLogo")?.takeIf { it.startsWith("https://") },
                operatorLogoDark = j.str("operatorLogoDark")?.takeIf { it.startsWith("https://") },
                server = server,
                demo = j.bool("demo") ?: false,
                distanceKm = j.double("distanceKm"),
            )
        }
    }
}
