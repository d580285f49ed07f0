package com.welrovio.laundryroom.data

/**
 * Admin status of the current user: [isAdmin], [available], and the
 * optional [rank]/[role]; [roleName] is the display label for [role].
 */
data class AdminInfo(
    val isAdmin: Boolean,
    val available: Boolean,
    val rank: Int? = null,
    val role: String? = null,
) {
    /**
     * A null or unrecognised role yields null, never the raw role string.
     */
    val roleName: String?
        get() = when (role) {
            "developer" -> "Developer"
            "building" -> "Building admin"
            "floor" -> "Floor admin"
            "lead" -> "Lead"
            else -> null
        }
}
