package com.welrovio.laundryroom.data

/**
 * The staff home screen's state, parsed from the server's JSON response.
 */
data class StaffHome(
    /** The house's numbers row and whether the staffer may edit it ([canEdit]).
     *  Null when the response carries no housing number block. */
    val housingNumber: HousingNumber?,
    /** Whole-house duty; null when the response carries no duty block. */
    val duty: Duty?,
    /** Urgency flags built by the server; may be empty. */
    val missed: List<UrgentAlert>,
    /** Name of the signed-in staffer. */
    val meName: String,
    /** Whether the signed-in staffer is an admin. */
    val meAdmin: Boolean,
    /** Permission key → granted, for the signed-in staffer. */
    val perms: Map<String, Boolean>,
    /** Floor scope of the signed-in staffer; may be null. */
    val meFloors: String?,
    /** Permission key → friendly name. */
    val permLabels: Map<String, String>,
    /** Floor picker options. */
    val floors: List<FloorRef>,
    /** Defaults to true when the response doesn't say. */
    val allFloors: Boolean,
    /** Housing-office hours summary; null when missing or without an id. */
    val hours: Office?,
    /** Sent notices. */
    val notices: List<Sent>,
    /** Opened board posts; empty when the response has none. */
    val openedPosts: List<OpenedPost>,
    /** Opened calendar events; empty when the response has none. */
    val openedEvents: List<OpenedEvent>,
    /** Live incidents. Null when the response carries no incidents list; an empty list means
     *  there are none. */
    val incidents: List<StaffIncident>?,
    /** The building's Resident Assistants as (name, floor) pairs. */
    val ras: List<Pair<String, String>>,
    /** Invite manager; null when the response carries no accounts block. */
    val accounts: Accounts?,
    /** Server's input caps; 120 and 2000 when the response doesn't say. */
    val maxTitle: Int,
    val maxText: Int,
) {
    /** The duty strip. [source] is "none" when the response doesn't name one. */
    data class Duty(val onDuty: Boolean, val label: String, val detail: String?, val source: String, val hours: HoursBlock)
    /** A floor choice. */
    data class FloorRef(val code: String, val label: String)
    /** The house's numbers row; [canEdit] tells whether the staffer may change it. */
    data class HousingNumber(val row: SafetyNumber?, val canEdit: Boolean)
    /**
     * Housing-office hours summary. It is only built when the server supplies an id, and the name
     * defaults to "Housing Office".
     */
    data class Office(
        val id: String, val name: String, val path: String?, val set: Boolean,
        val now: HoursNow?, val week: String?, val today: String?, val canEdit: Boolean,
    )
    /** One sent-notice row. */
    data class Sent(
        val id: Int, val kind: String, val to: String, val title: String, val text: String,
        val by: String?, val mine: Boolean, val at: String,
        val recipients: Int, val read: Int, val acked: Int,
        /** Per-RA breakdown — null when the notice carries no such list. */
        val ras: List<RAState>?,
    )
    /**
     * One RA's view of a notice. [state] defaults to "not seen" when the server omits it.
     */
    data class RAState(val name: String, val floor: String?, val state: String, val reply: String?)
    /** An opened board post. */
    data class OpenedPost(val id: Int, val text: String, val by: String, val at: String, val floor: String)
    /** An opened calendar event. */
    data class OpenedEvent(val id: Int, val title: String, val emoji: String, val `when`: String, val place: String?, val floor: String)
    /** A live incident as staff sees it. */
    data class StaffIncident(
        val id: Int, val emoji: String, val title: String, val details: String?,
        val where: String?, val stage: String, val stageLabel: String,
        val toHousing: String, val floor: String, val auto: Boolean,
    )
    /** Staff-invite manager. */
    data class Accounts(val kinds: List<Pair<String, String>>, val invites: List<Invite>, val days: Int, val perms: List<String>)
    /**
     * One staff invite. [status] defaults to "live", and [canRevoke] is false unless the server
     * grants it.
     */
    data class Invite(
        val id: Int, val kind: String, val kindLabel: String, val name: String,
        val floor: String?, val by: String?, val at: String, val status: String, val until: String,
        val canRevoke: Boolean,
    )

    companion object {
        // Returns null only when the "me" object is absent; every other block falls back to a
        // default or is left out. List entries without an id are dropped, as are floors without a
        // code and account kinds without a key.
        fun from(j: JsonMap): StaffHome? {
            // Without "me" there is no staffer to show, so the whole response is rejected.
            val me = obj(j, "me") ?: return null
            // When "opened" is missing, both openedPosts and openedEvents come out empty rather
            // than null.
            val o = obj(j, "opened")
            // When "max" is missing, or lacks a key, the caps fall back to 120 and 2000.
            val maxO = obj(j, "max")
            val d = obj(j, "duty")
            val hn = obj(j, "housingNumber")
            // Null only when the block itself is missing. A block without a row still yields a
            // HousingNumber whose row is null.
            val housingNumber = hn?.let { h ->
                val row = obj(h, "row")?.let { SafetyNumber.from(it) }
                // Editing is refused unless the server explicitly grants it.
                HousingNumber(row = row, canEdit = bool(h, "canEdit") ?: false)
            }
            return StaffHome(
                housingNumber = housingNumber,
                duty = d?.let {
                    val onDuty = bool(it, "onDuty") ?: false
                    val label = str(it, "label").orEmpty()
                    // A blank detail is treated the same as a missing one, so detail is either
                    // null or has visible text.
                    val detail = str(it, "detail")?.ifBlank { null }
                    // Reshape the duty block into the hours-block form HoursBlock.from reads.
                    val mapped = it.toMutableMap().apply {
                        // "set" is true whenever a thisWeek object is present, whatever it holds;
                        // HoursBlock.from never looks inside thisWeek for this.
                        put("set", obj(it, "thisWeek") != null)
                        // This synthesized "now" replaces any "now" the duty block carries. Tone
                        // is "good" only while on duty, otherwise an empty string; detail may be
                        // null here.
                        put("now", mapOf("open" to onDuty, "tone" to (if (onDuty) "good" else ""), "label" to label, "detail" to detail))
                        // Always true for the duty strip, overriding any canEdit value the server
                        // sent in this block.
                        put("canEdit", true)
                    }
                    // toMutableMap works on a copy, so the original duty map is never changed by
                    // the reshaping above.
                    Duty(onDuty, label, detail, str(it, "source") ?: "none", HoursBlock.from(mapped))
                },
                missed = objects(j, "missed").mapNotNull { UrgentAlert.from(it) },
                meName = str(me, "name").orEmpty(),
                meAdmin = bool(me, "admin") ?: false,
                perms = boolMap(obj(me, "perms")),
                meFloors = str(me, "floors"),
                permLabels = strMap(obj(j, "permLabels")),
                floors = objects(j, "floors").mapNotNull { f -> str(f, "code")?.let { c -> FloorRef(c, str(f, "label") ?: c) } },
                allFloors = bool(j, "allFloors") ?: true,
                hours = obj(j, "hours")?.let { ho ->
                    str(ho, "id")?.let { id ->
                        Office(
                            id, str(ho, "name") ?: "Housing Office", str(ho, "path"), bool(ho, "set") ?: false,
                            obj(ho, "now")?.let { HoursNow.from(it) }, str(ho, "week"), str(ho, "today"), bool(ho, "canEdit") ?: false,
                        )
                    }
                },
                notices = objects(j, "notices").mapNotNull { n ->
                    int(n, "id")?.let { id ->
                        val ras = if (n["ras"] is List<*>) objects(n, "ras").map { r -> RAState(str(r, "name").orEmpty(), str(r, "floor"), str(r, "state") ?: "not seen", str(r, "reply")) } else null
                        // Missing counts read as 0 and a missing kind as "building". So a notice
                        // with no figures still renders, showing zero read and zero acked.
                        Sent(id,
                            str(n, "kind") ?: "building", str(n, "to").orEmpty(), str(n, "title").orEmpty(), str(n, "text").orEmpty(),
                            str(n, "by"), bool(n, "mine") ?: false, str(n, "at").orEmpty(),
                            int(n, "recipients") ?: 0, int(n, "read") ?: 0, int(n, "acked") ?: 0, ras)
                    }
                },
                openedPosts = o?.let { objects(it, "posts") }?.mapNotNull { p ->
                    int(p, "id")?.let { pid -> OpenedPost(pid, str(p, "text").orEmpty(), str(p, "by").orEmpty(), str(p, "at").orEmpty(), str(p, "floor").orEmpty()) }
                } ?: emptyList(),
                openedEvents = o?.let { objects(it, "events") }?.mapNotNull { e ->
                    int(e, "id")?.let { eid -> OpenedEvent(eid, str(e, "title").orEmpty(), str(e, "emoji") ?: "📅", str(e, "when").orEmpty(), str(e, "place"), str(e, "floor").orEmpty()) }
                } ?: emptyList(),
                // Null when the response carries no incidents list, so callers can tell it apart
                // from an empty one.
                incidents = if (j["incidents"] is List<*>) objects(j, "incidents").mapNotNull { inc ->
                    int(inc, "id")?.let { iid ->
                        StaffIncident(iid, str(inc, "emoji") ?: "🚩", str(inc, "title").orEmpty(), str(inc, "details"),
                            str(inc, "where"), str(inc, "stage") ?: "open", str(inc, "stageLabel").orEmpty(),
                            str(inc, "toHousing").orEmpty(), str(inc, "floor").orEmpty(), bool(inc, "auto") ?: false)
                    }
                } else null,
                ras = objects(j, "ras").map { it.let { r -> (str(r, "name").orEmpty()) to (str(r, "floor").orEmpty()) } },
                accounts = obj(j, "accounts")?.let { a ->
                    Accounts(
                        kinds = objects(a, "kinds").mapNotNull { kd -> str(kd, "key")?.let { k -> k to (str(kd, "label") ?: k) } },
                        invites = objects(a, "invites").mapNotNull { iv -> int(iv, "id")?.let { vid ->
                            Invite(vid, str(iv, "kind").orEmpty(), str(iv, "kindLabel").orEmpty(), str(iv, "name").orEmpty(),
                                str(iv, "floor"), str(iv, "by"), str(iv, "at").orEmpty(), str(iv, "status") ?: "live",
                                str(iv, "until").orEmpty(), bool(iv, "canRevoke") ?: false)
                        } },
                        days = int(a, "days") ?: 7,
                        perms = (a["perms"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                    )
                },
                maxTitle = maxO?.let { int(it, "title") } ?: 120,
                maxText = maxO?.let { int(it, "text") } ?: 2000,
            )
        }
    }
}
