/*
 * Part of the stand-in for the room's HTTP server (see StubServer.kt): safety. The room keeps the
 * emergency number and the building's contacts, the RAs the floor chose (none chosen: every admin
 * counts as one), the repairs link and phone, each facility's fault report link and each member's
 * own room link; `card` builds the Safety page `/api/safety` answers, `faultReport` the part of the
 * state that the fault report reads, and `act` does the safety actions.
 */
package com.welrovio.laundryroom.stub

import java.time.Instant
import java.time.format.DateTimeFormatter

/** An urgent alert from [from] to [to]; [state] open, ack (on it) or cant; [forwarded] when the sender passed it on. */
class UrgentAlertSent(val id: Int, val from: String, var to: String, val reason: String, val where: String?, val atMs: Long) {
    var state = "open"
    var answeredMs: Long? = null
    var forwarded = false
}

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
    val alerts = mutableListOf<UrgentAlertSent>()
    private var seq = 0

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
        "canAlert" to (user != null), "reasons" to REASONS.map { (key, emoji, label) -> mapOf("key" to key, "emoji" to emoji, "label" to label) },
        "alerts" to user?.let(::alertsOf),
        "canBroadcast" to false, "public" to (user == null),
        "canPickRas" to (user?.admin == true), "rasPicked" to ras.isNotEmpty(),
    )

    /** [user]'s urgent alerts, sent and received, and how many they may still send today (admins: no limit). */
    private fun alertsOf(user: User): Obj {
        val today = alerts.count { it.from == user.uid && day(it.atMs) == day(room.now()) }
        return mapOf(
            "sent" to alerts.filter { it.from == user.uid }.map { alertJson(it, user) },
            "received" to alerts.filter { it.to == user.uid }.map { alertJson(it, user) },
            "sentToday" to today, "left" to if (user.admin) null else (ALERTS_A_DAY - today).coerceAtLeast(0), "admin" to user.admin,
        )
    }

    private fun alertJson(a: UrgentAlertSent, user: User): Obj {
        val (key, emoji, label) = REASONS.first { it.first == a.reason }
        return mapOf(
            "id" to a.id, "reason" to mapOf("key" to key, "emoji" to emoji, "label" to label), "where" to a.where, "at" to hm(a.atMs),
            "from" to mapOf("id" to a.from, "name" to name(a.from), "me" to (a.from == user.uid)),
            "to" to mapOf("id" to a.to, "name" to name(a.to)), "toAdmin" to (room.users[a.to]?.admin == true), "delivered" to true,
            "state" to a.state, "answeredAt" to a.answeredMs?.let(::hm), "forwarded" to a.forwarded,
            "canForward" to (a.from == user.uid && a.state != "ack" && raUsers().any { it.uid != a.to && it.uid != user.uid }),
            "canAnswer" to (a.to == user.uid && a.state == "open"),
        )
    }

    private fun name(uid: String) = room.users[uid]?.name ?: "Someone"
    private fun hm(ms: Long) = Instant.ofEpochMilli(ms).atZone(room.zone).format(HM)
    private fun day(ms: Long) = Instant.ofEpochMilli(ms).atZone(room.zone).toLocalDate()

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
        "/api/urgent" -> {
            val to = room.users[body["to"] as? String]
            val reason = body["reason"] as? String
            val left = alertsOf(user)["left"] as Int?
            when {
                to == null || to == user || (!user.admin && to !in raUsers()) -> failure("to", "Choose an RA.")
                REASONS.none { it.first == reason } -> failure("reason", "Choose what's happening.")
                left == 0 -> failure("limit", "You've sent today's urgent alert. In an emergency call 112.")
                else -> {
                    alerts += UrgentAlertSent(++seq, user.uid, to.uid, reason!!, (body["where"] as? String)?.trim()?.ifEmpty { null }, room.now())
                    room.tell(to.uid, "🚨 Urgent alert from ${user.name}", REASONS.first { it.first == reason }.third, "urgent", path = "/safety")
                    ok("Sent to ${to.name}. It rings on their phone.")
                }
            }
        }
        "/api/urgent/answer" -> {
            val a = alerts.firstOrNull { it.id == (body["id"] as? Number)?.toInt() && it.to == user.uid }
            val action = body["action"] as? String
            when {
                a == null -> failure("missing", "That alert isn't yours to answer.")
                action !in listOf("ack", "cant", "seen") -> failure("action", "There's no such answer.")
                action == "seen" -> ok("Seen.")
                else -> {
                    a.state = action!!
                    a.answeredMs = room.now()
                    room.tell(a.from, if (action == "ack") "${user.name} is on it" else "${user.name} can't come now", "Your urgent alert", "urgent", path = "/safety")
                    ok(if (action == "ack") "${name(a.from)} knows you're on it." else "${name(a.from)} knows you can't come.")
                }
            }
        }
        "/api/urgent/forward" -> {
            val a = alerts.firstOrNull { it.id == (body["id"] as? Number)?.toInt() && it.from == user.uid }
            val to = raUsers().firstOrNull { it.uid == body["to"] && it.uid != a?.to && it != user }
            when {
                a == null -> failure("missing", "That alert is gone.")
                to == null -> failure("to", "Choose another RA.")
                else -> {
                    a.to = to.uid
                    a.state = "open"
                    a.forwarded = true
                    room.tell(to.uid, "🚨 Urgent alert from ${user.name}", REASONS.first { it.first == a.reason }.third, "urgent", path = "/safety")
                    ok("Sent on to ${to.name}.")
                }
            }
        }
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
        const val ALERTS_A_DAY = 1
        private val HM = DateTimeFormatter.ofPattern("HH:mm")
        /** What an urgent alert can be about: key, emoji, label. */
        val REASONS = listOf(
            Triple("water", "💧", "Water left running"), Triple("fire", "🔥", "Fire or smoke"), Triple("leak", "🚿", "A leak"),
            Triple("other", "⚠️", "Something else"),
        )
        private val WEB = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
    }
}
