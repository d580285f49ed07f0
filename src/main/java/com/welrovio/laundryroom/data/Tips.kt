package com.welrovio.laundryroom.data

/**
 * Tips content: a version plus a map from machine kind id to its [TipSet].
 */
data class Tips(val version: Int, val kinds: Map<String, TipSet>) {

    fun forKind(kind: MachineKind): TipSet? = kinds[kind.raw]

    companion object {
        fun from(j: JsonMap): Tips? {
            val kinds = obj(j, "kinds") ?: return null
            // Entries that are not objects or don't parse as a TipSet are skipped.
            val map = kinds.entries.mapNotNull { (kind, body) ->
                @Suppress("UNCHECKED_CAST")
                TipSet.from(body as? JsonMap ?: return@mapNotNull null)?.let { kind to it }
            }.toMap()
            // A document with no usable kind yields null, never an empty Tips.
            if (map.isEmpty()) return null
            // A missing version defaults to 1.
            return Tips(int(j, "version") ?: 1, map)
        }
    }
}
