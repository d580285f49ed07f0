package com.welrovio.laundryroom.data

// The visibility settings for this building, with fallbacks when fields are
// missing: no custom names, only "floor" offered, and no lock.
data class VisibilityInfo(
    val options: List<String>,      // offered tier ids
    val names: Map<String, String>, // tier id -> display name
    val notifyLock: Boolean,
) {
    // Display name for a tier, falling back to the built-in one.
    fun name(tier: String): String = names[tier] ?: EventTexts.tierName(tier)

    companion object {
        fun from(j: Map<String, Any?>): VisibilityInfo {
            // Non-string names are dropped rather than failing the whole map.
            val names = obj(j, "names")
                ?.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }
                ?.toMap() ?: emptyMap()
            // Non-string options are dropped; an empty or missing list falls back to ["floor"], so
            // options is never empty.
            val opts = (j["options"] as? List<*>)?.filterIsInstance<String>()
                ?.takeIf { it.isNotEmpty() } ?: listOf("floor")
            return VisibilityInfo(opts, names, bool(j, "notifyLock") ?: false)
        }
    }
}
