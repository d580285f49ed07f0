/*
 * Builds an immutable snapshot of a cleaning rota from a decoded JSON map. The snapshot covers the
 * viewer's own standing, per-day schedule entries, groups with their members, three lists of
 * requests, IOUs, transfer targets and neighbours. The companion `from` reads each top-level key
 * and nested arrays in one pass. Missing scalar fields fall back to fixed defaults, and list
 * entries lacking their required key are dropped. After parsing, `myGroup` and `group(id)` only
 * search the parsed `groups` list. Nothing is changed after construction.
 */
package com.welrovio.laundryroom.data

/**
 * Cleaning state, parsed from a JSON map by [from].
 */
data class CleaningState(
    val on: Boolean,
    val mode: String,
    val modeName: String,
    val actions: List<String>,
    val cap: Int,
    val isAdmin: Boolean,
    val me: Me?,
    val schedule: List<Day>,
    val groups: List<Group>,
    val incoming: List<Request>,
    val outgoing: List<Request>,
    val board: List<Request>,
    val ious: List<IOU>,
    /** (group id, name) pairs. */
    val transferTargets: List<Pair<Int, String>>,
    val people: List<Neighbour>,
    val notify: CleaningNotify? = null,
) {
    /**
     * The viewer's own counters. When their keys are absent, owe and owed become 0, atCap becomes
     * false and totals becomes "admins", while group stays null; the whole object is null when
     * "me" yields no map.
     */
    data class Me(val group: Int?, val owe: Int, val owed: Int, val atCap: Boolean, val totals: String)

    /**
     * One group slot inside a schedule day; entries in the day's "groups" array without an integer
     * id are dropped and name falls back to empty.
     */
    data class GroupRef(val id: Int, val name: String, val area: String?)

    /**
     * A day is only built when its "day" string is present, and label falls back to that same
     * string. Both coming and total come from a nested "count" map, so both are null when that map
     * is missing.
     */
    data class Day(
        val day: String,
        val label: String,
        val thisWeek: Boolean,
        val groups: List<GroupRef>,
        val mine: Boolean,
        val myArea: String?,
        val coveringFor: String?,
        val alsoFor: List<String>,
        val coveredBy: String?,
        val excused: Boolean,
        val coming: Int?,
        val total: Int?,
        val people: List<Person>,
    )

    /**
     * Name falls back to empty; no field is required, so every entry of a day's "people" array is
     * kept.
     */
    data class Person(val name: String, val area: String?, val covering: String?)

    /**
     * Unlike Me, owe and owed stay null here when absent instead of defaulting to 0.
     */
    data class Member(
        val name: String,
        val me: Boolean,
        val lead: Boolean,
        val owe: Int?,
        val owed: Int?,
    )

    /**
     * Entries without an integer id are dropped, so every id that myGroup and group(id) compare
     * against is a real value.
     */
    data class Group(
        val id: Int,
        val name: String,
        val area: String?,
        val lead: String?,
        val leadMe: Boolean,
        val mine: Boolean,
        val members: List<Member>,
    )

    /**
     * Shared shape for the incoming, outgoing and board lists. Status defaults to "pending" and
     * open defaults to false.
     */
    data class Request(
        val id: Int,
        val kind: String,
        val from: String,
        val day: String?,
        val dayLabel: String?,
        val day2: String?,
        val day2Label: String?,
        val to: String?,
        val toGroup: String?,
        val status: String,
        val open: Boolean,
    )

    /**
     * Dropped when the id is missing; iOwe defaults to false and who to empty.
     */
    data class IOU(
        val id: Int,
        val iOwe: Boolean,
        val who: String,
        val day: String?,
        val transferTo: String?,
    )

    /**
     * Entries without a uid string are dropped; group stays null when unset.
     */
    data class Neighbour(val uid: String, val name: String, val group: Int?)

    /**
     * Returns the first group flagged mine, so if several are flagged the earliest in the list
     * wins; null when none are.
     */
    val myGroup: Group? get() = groups.firstOrNull { it.mine }

    /**
     * Group.id is a non-null Int, so a null argument matches nothing, and group(null) returns
     * null.
     */
    fun group(id: Int?): Group? = groups.find { it.id == id }

    companion object {
        fun from(j: Map<String, Any?>): CleaningState {
            // Read once and shared by the three request lists below; when it is null, incoming,
            // outgoing and board are all empty.
            val requests = j.obj("requests")

            // Only the String entries of a JSON array; empty when the key isn't a list.
            fun Map<String, Any?>.strs(k: String): List<String> =
                (this[k] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

            // Returns null when id is missing, so the mapNotNull calls passing ::request drop that
            // entry. Other fields take defaults: kind and from become empty, status "pending".
            fun request(r: Map<String, Any?>): Request? = Request(
                id = r.int("id") ?: return null,
                kind = r.str("kind") ?: "",
                from = r.str("from") ?: "",
                day = r.str("day"),
                dayLabel = r.str("dayLabel"),
                day2 = r.str("day2"),
                day2Label = r.str("day2Label"),
                to = r.str("to"),
                toGroup = r.str("toGroup"),
                status = r.str("status") ?: "pending",
                open = r.bool("open") ?: false,
            )

            // Top-level defaults apply per key. A map with only "on": true gives mode "rotate",
            // modeName empty, cap 2 and isAdmin false. A transferTargets entry such as id 3 and
            // name "North" becomes the pair (3, "North").
            return CleaningState(
                on = j.bool("on") ?: false,
                mode = j.str("mode") ?: "rotate",
                modeName = j.str("modeName") ?: "",
                actions = j.strs("actions"),
                cap = j.int("cap") ?: 2,
                isAdmin = j.bool("isAdmin") ?: false,
                me = j.obj("me")?.let { m ->
                    Me(
                        group = m.int("group"),
                        owe = m.int("owe") ?: 0,
                        owed = m.int("owed") ?: 0,
                        atCap = m.bool("atCap") ?: false,
                        totals = m.str("totals") ?: "admins",
                    )
                },
                schedule = j.objects("schedule").mapNotNull { d ->
                    Day(
                        day = d.str("day") ?: return@mapNotNull null,
                        label = d.str("label") ?: d.str("day")!!,
                        thisWeek = d.bool("thisWeek") ?: false,
                        groups = d.objects("groups").mapNotNull { g ->
                            GroupRef(
                                id = g.int("id") ?: return@mapNotNull null,
                                name = g.str("name") ?: "",
                                area = g.str("area"),
                            )
                        },
                        mine = d.bool("mine") ?: false,
                        myArea = d.str("myArea"),
                        coveringFor = d.str("coveringFor"),
                        alsoFor = d.strs("alsoFor"),
                        coveredBy = d.str("coveredBy"),
                        excused = d.bool("excused") ?: false,
                        coming = d.obj("count")?.int("coming"),
                        total = d.obj("count")?.int("total"),
                        people = d.objects("people").map { p ->
                            Person(p.str("name") ?: "", p.str("area"), p.str("covering"))
                        },
                    )
                },
                groups = j.objects("groups").mapNotNull { g ->
                    Group(
                        id = g.int("id") ?: return@mapNotNull null,
                        name = g.str("name") ?: "",
                        area = g.str("area"),
                        lead = g.str("lead"),
                        leadMe = g.bool("leadMe") ?: false,
                        mine = g.bool("mine") ?: false,
                        members = g.objects("members").map { m ->
                            Member(
                                name = m.str("name") ?: "",
                                me = m.bool("me") ?: false,
                                lead = m.bool("lead") ?: false,
                                owe = m.int("owe"),
                                owed = m.int("owed"),
                            )
                        },
                    )
                },
                incoming = requests?.objects("incoming")?.mapNotNull(::request) ?: emptyList(),
                outgoing = requests?.objects("outgoing")?.mapNotNull(::request) ?: emptyList(),
                board = requests?.objects("board")?.mapNotNull(::request) ?: emptyList(),
                ious = j.objects("ious").mapNotNull { i ->
                    IOU(
                        id = i.int("id") ?: return@mapNotNull null,
                        iOwe = i.bool("iOwe") ?: false,
                        who = i.str("who") ?: "",
                        day = i.str("day"),
                        transferTo = i.str("transferTo"),
                    )
                },
                transferTargets = j.objects("transferTargets").mapNotNull {
                    (it.int("id") ?: return@mapNotNull null) to (it.str("name") ?: "")
                },
                people = j.objects("people").mapNotNull { p ->
                    Neighbour(p.str("uid") ?: return@mapNotNull null, p.str("name") ?: "", p.int("group"))
                },
                notify = j.obj("notify")?.let { CleaningNotify.from(it) },
            )
        }
    }
}
