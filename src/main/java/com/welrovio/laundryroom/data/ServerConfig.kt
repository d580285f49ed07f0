package com.welrovio.laundryroom.data

/* Settings the server sends to the app. Every field is optional; the nested
 * "room" object supplies roomRequired.
*/
data class ServerConfig(
    val title: String?,
    val needsCode: Boolean?,
    val admin: String?,
    val version: String? = null,
    val observers: Boolean? = null,
    val demo: Boolean? = null,
    val whatsNew: WhatsNew? = null,
    val terms: String? = null,      // blank terms are treated as none
    val roomRequired: Boolean? = null, // read from room.required
    val appearance: Appearance? = null,
) {
    companion object {
        /**
         * Absent keys leave fields null; roomRequired stays null when there is no room object, and
         * blank terms become null so callers only need a null check.
         */
        fun from(j: Map<String, Any?>): ServerConfig = ServerConfig(
            title = str(j, "title"),
            needsCode = bool(j, "needsCode"),
            admin = str(j, "admin"),
            version = str(j, "version"),
            observers = bool(j, "observers"),
            demo = bool(j, "demo"),
            whatsNew = obj(j, "whatsNew")?.let { WhatsNew.from(it) },
            terms = str(j, "terms")?.ifBlank { null },
            roomRequired = obj(j, "room")?.let { bool(it, "required") },
            appearance = obj(j, "appearance")?.let { Appearance.from(it) },
        )
    }
}
