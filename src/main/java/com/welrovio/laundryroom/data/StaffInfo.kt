package com.welrovio.laundryroom.data

/** A staff member's scope: the home flag plus per-room permissions. */
data class StaffInfo(
    /** Blanket scope; false when the field is absent. */
    val home: Boolean,
    /** Per-room permission flags. */
    val perms: Map<String, Boolean>,
) {
    companion object {
        /**
         * A missing "home" means no blanket scope. The perms object is passed to boolMap even when
         * absent.
         */
        fun from(json: Map<String, Any?>): StaffInfo = StaffInfo(
            home = json.bool("home") ?: false,
            perms = boolMap(json.obj("perms")),
        )
    }
}
