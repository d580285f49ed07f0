package com.welrovio.laundryroom.data

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * How to report trouble with a space: the room's own link, each facility that has a link,
 * and a phone line. The main url must be https, the phone a `tel:` link.
 */
data class FaultReport(
    val url: String?,
    val label: String,
    val phone: String?,
    val facilities: List<Place> = emptyList(),
    /** The room's own web link; null when there is none. */
    val room: String? = null,
    /** The room's own number, for display only. */
    val roomNo: String? = null,
    /** The viewer may act on this room. */
    val canSetRoom: Boolean = false,
    /** The viewer may manage the home's facilities. */
    val canSetFacilities: Boolean = false,
) {
    data class Place(val id: String, val name: String, val type: String?, val url: String?)

    companion object {
        // An http(s) link with no whitespace, matched case-insensitively.
        private val WEB = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
        /**
         * The string is trimmed only for the test. The value kept keeps any surrounding
         * whitespace.
         */
        fun isWeb(s: String): Boolean = WEB.matches(s.trim())

        /** A name as a message shows it: without surrounding whitespace. */
        fun nameFor(name: String): String = name.trim()

        fun from(j: Map<String, Any?>): FaultReport? {
            // This check is case-sensitive and accepts only https, while isWeb ignores case and
            // also accepts plain http.
            val url = str(j, "url")?.takeIf { it.startsWith("https://") }
            val phone = str(j, "phone")?.takeIf { it.startsWith("tel:") }
            // Entries without an id are dropped. A facility's name falls back to its id.
            val facilities = objects(j, "facilities").mapNotNull { f ->
                val fid = str(f, "id") ?: return@mapNotNull null
                Place(fid, str(f, "name") ?: fid, str(f, "type"),
                    str(f, "url")?.takeIf { isWeb(it) })
            }
            val room = obj(j, "room")
            val canSetRoom = bool(j, "canSetRoom") ?: false
            // Nothing to offer the viewer: no report at all.
            if (url == null && phone == null && facilities.isEmpty() && !canSetRoom) return null
            // The room link is read only after the empty check, so a room link alone never yields
            // a report.
            val roomUrl = room?.let { str(it, "url") }?.takeIf { isWeb(it) }
            val label = str(j, "label") ?: "Fault report"
            return FaultReport(url, label, phone, facilities, roomUrl,
                room?.let { str(it, "roomNo") },
                canSetRoom = canSetRoom,
                canSetFacilities = bool(j, "canSetFacilities") ?: false)
        }
    }
}
