package com.welrovio.laundryroom.data

/**
 * Admin status of the current user: [isAdmin], [available], and the
 * optional [rank]/[role]; [roleName] is the display label for [role]; and which
 * role the app is viewed as ([canPreview], [canActAsResident], [actingAs], [previewAs]).
 */
data class AdminInfo(
    val isAdmin: Boolean,
    val available: Boolean,
    val rank: Int? = null,
    val role: String? = null,
    /** Whether this admin may preview the app as another role (read-only). */
    val canPreview: Boolean = false,
    /** Whether this admin may use the app as a resident. */
    val canActAsResident: Boolean = false,
    /** Whether the server answers this admin as a resident now. */
    val actingAs: Boolean = false,
    /** The role the server previews the app as for this admin, or null. */
    val previewAs: String? = null,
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
