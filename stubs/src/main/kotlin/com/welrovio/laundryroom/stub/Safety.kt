/*
 * Part of the stand-in for the room's HTTP server (see StubServer.kt): safety. The room keeps the
 * emergency number and the building's contacts, the RAs the floor chose (none chosen: every admin
 * counts as one), the repairs link and phone, each facility's fault report link and each member's
 * own room link; `card` builds the Safety page `/api/safety` answers, `faultReport` the part of the
 * state that the fault report reads, and `act` does the safety actions.
 */
package com.welrovio.laundryroom.stub

class Safety(private val room: Room) {
    var emergency: Obj = mapOf("emoji" to "🚨", "label" to "Emergency", "phone" to "112", "href" to "tel:112", "note" to "Fire, ambulance, police")
    val contacts = mutableListOf<Obj>(
        mapOf("id" to 1, "emoji" to "🛡️", "label" to "Campus security", "phone" to "018-471 00 00", "href" to "tel:0184710000", "preset" to "mau_security"),
    )
    val nonUrgent = mutableListOf<Obj>()
    /** The RAs the floor chose, by uid; empty: every admin is an RA. */
    val ras = linkedSetOf<String>()
    var repairsUrl: String? = "https://repairs.example/report"
    var repairsPhone: String? = "tel:+46184710100"
    /** Fault report links by facility id, and each member's own room link by uid. */
    val facilityLinks = HashMap<String, String>()
    val roomLinks = HashMap<String, String>()

    /** Who counts as an RA now. */
    private fun raUsers() = room.users.values.filter { if (ras.isEmpty()) it.admin else it.uid in ras }

    /** The floor's safety summary in the state. */
    fun peek(user: User): Obj = mapOf("canAlert" to true, "canBroadcast" to (user.uid in raUsers().map { it.uid }), "critical" to false, "alerts" to emptyList<Obj>())

    /** The Safety page: [user] null for the public one, without the RAs' contacts. */
    fun card(user: User?): Obj = mapOf(
        "emergency" to emergency, "contacts" to contacts, "nonUrgent" to nonUrgent,
        "ras" to if (user == null) emptyList() else raUsers().map { u ->
            mapOf(
                "id" to u.uid, "name" to u.name, "me" to (u == user),
                "contacts" to listOfNotNull(u.contacts["phone"]?.let { mapOf("key" to "phone", "label" to "Phone", "value" to it, "href" to "tel:${it.filter { c -> c.isDigit() || c == '+' }}") }),
            )
        },
        "canAlert" to false, "canBroadcast" to false, "public" to (user == null),
        "canPickRas" to (user?.admin == true), "rasPicked" to ras.isNotEmpty(),
    )

    /** Where [user] reports a fault: the repairs, each facility's link, their own room's. */
    fun faultReport(user: User, facilities: List<Obj>): Obj = mapOf(
        "url" to repairsUrl, "phone" to repairsPhone, "label" to "Report a fault",
        "facilities" to facilities.map { mapOf("id" to it["id"], "name" to it["name"], "type" to it["type"], "url" to facilityLinks[it["id"]]) },
        "room" to mapOf("url" to roomLinks[user.uid], "roomNo" to user.room),
        "canSetRoom" to (user.room != null), "canSetFacilities" to user.admin,
    )

    /** The RA picker: everyone on the floor, the RAs ticked once the floor chose. */
    fun picker(): Obj = mapOf(
        "picked" to ras.isNotEmpty(),
        "people" to room.users.values.map { mapOf("id" to it.uid, "name" to it.name, "room" to it.room, "admin" to it.admin, "ra" to (it.uid in ras)) },
    )

    /** One safety action; null when the path isn't one. */
    fun act(user: User, path: String, body: Obj): Obj? = when (path) {
        "/api/safety/ras" -> {
            val ids = (body["ids"] as? List<*>).orEmpty().filterIsInstance<String>()
            when {
                !user.admin -> failure("admin", "Only an admin can choose the RAs.")
                ids.any { it !in room.users } -> failure("missing", "We couldn't find one of them.")
                else -> {
                    ras.clear()
                    ras += ids
                    ok(if (ids.isEmpty()) "Every floor admin counts as an RA again." else "RAs saved.")
                }
            }
        }
        "/api/fault/room" -> {
            val url = (body["url"] as? String).orEmpty().trim()
            when {
                user.room == null -> failure("room", "Add your room number first.")
                url.isEmpty() -> {
                    roomLinks -= user.uid
                    ok("Room link removed.")
                }
                !WEB.matches(url) -> failure("url", "That isn't a web address.")
                else -> {
                    roomLinks[user.uid] = url
                    ok("Room link saved.")
                }
            }
        }
        "/api/admin/facilities" -> if (body["action"] != "fault") null else {
            val id = body["facility"] as? String
            val url = (body["url"] as? String).orEmpty().trim()
            when {
                !user.admin -> failure("admin", "Only an admin can do that.")
                id != "${room.settings.floor}LARM" -> failure("missing", "There's no such facility.")
                url.isEmpty() -> {
                    facilityLinks -= id
                    ok("Link removed.")
                }
                !WEB.matches(url) -> failure("url", "That isn't a web address.")
                else -> {
                    facilityLinks[id] = url
                    ok("Link saved.")
                }
            }
        }
        else -> null
    }

    private fun ok(message: String): Obj = mapOf("ok" to true, "message" to message)

    companion object {
        private val WEB = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
    }
}
