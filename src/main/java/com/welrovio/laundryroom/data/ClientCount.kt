/*
 * Turns one decoded JSON map into a client tally, rejecting entries without a kind and counting
 * missing devices as zero.
 */
package com.welrovio.laundryroom.data

// One kind of client and how many devices have it open.

data class ClientCount(
    val client: String?,
    val kind: String,
    val version: String?,
    val devices: Int,
) {
    /**
     * A null version is skipped, so kind "web" alone gives "web", not "web null".
     */
    val label: String get() = listOfNotNull(kind, version).joinToString(" ")

    companion object {
        fun from(j: Map<String, Any?>): ClientCount? {
            val kind = str(j, "kind") ?: return null
            return ClientCount(
                client = str(j, "client"),
                kind = kind,
                version = str(j, "version"),
                devices = int(j, "devices") ?: 0,
            )
        }
    }
}
