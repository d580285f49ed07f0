package com.welrovio.laundryroom.data

/**
 * A tone verdict:
 *   tone   = the verdict's tone key
 *   label  = the one-line verdict
 *   detail = the supporting line, nullable (blank becomes null).
 */
data class ToneCap(val tone: String, val label: String, val detail: String? = null) {
    companion object {
        /**
         * A null map yields empty tone and label and no detail; each missing field falls back
         * separately.
         */
        fun from(j: Map<String, Any?>?): ToneCap =
            ToneCap(
                j?.let { str(it, "tone") } ?: "",
                j?.let { str(it, "label") } ?: "",
                j?.let { str(it, "detail") }?.ifBlank { null }
            )
    }
}
