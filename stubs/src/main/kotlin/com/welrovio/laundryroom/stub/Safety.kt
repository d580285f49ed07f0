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

/** An emergency broadcast to the floor; [status] live, resolved or retracted; [responses] by uid: safe, help or read. */
class BroadcastSent(val id: Int, val from: String, val template: String, val title: String, val body: String?, val askSafe: Boolean, val atMs: Long) {
    var status = "live"
    var endedMs: Long? = null
    val recipients = mutableListOf<String>()
    val responses = LinkedHashMap<String, String>()
}

/** An urgent alert from [from] to [to]; [state] open, ack (on it) or cant; [forwarded] when the sender passed it on; [seen] when [to] saw it unanswered. */
class UrgentAlertSent(val id: Int, val from: String, var to: String, val reason: String, val where: String?, val atMs: Long) {
    var state = "open"
    var answeredMs: Long? = null
    var forwarded = false
    var seen = false
}

class Safety(private val room: Room) {
    var emergency: Obj = mapOf("emoji" to "🚨", "label" to "Emergency", "phone" to "112", "href" to "tel:112", "note" to "Fire, ambulance, police")
    val contacts = mutableListOf<Obj>(
        mapOf("id" to 1, "emoji" to "🛡️", "label" to "Campus security", "phone" to "018-471 00 00", "href" to "tel:0184710000", "preset" to "mau_security"),
    )
    val nonUrgent = mutableListOf<Obj>()
    /** The RAs the floor chose, by uid; empty: every admin is an RA. */
    val ras = linkedSetOf<String>()
    /** Whether faults go through the repairs desk (the state's `faultReport`); off: members report them as the floor's incidents. */
    var faultReports = true
    var repairsUrl: String? = "https://repairs.example/report"
    var repairsPhone: String? = "tel:+46184710100"
    /** Fault report links by facility id, and each member's own room link by uid. */
    val facilityLinks = HashMap<String, String>()
    val roomLinks = HashMap<String, String>()
    /** Members who may not send urgent alerts: until when, by uid. */
    val banned = LinkedHashMap<String, String>()
    val alerts = mutableListOf<UrgentAlertSent>()
    val broadcasts = mutableListOf<BroadcastSent>()
    private var seq = 0

    /** Who counts as an RA now. */
    private fun raUsers() = room.users.values.filter { if (ras.isEmpty()) it.admin else it.uid in ras }

    /** The floor's safety summary in the state. */
    fun peek(user: User): Obj = mapOf(
        "canAlert" to true, "canBroadcast" to (user.uid in raUsers().map { it.uid }), "critical" to false, "alerts" to emptyList<Obj>(), "broadcast" to live(user),
    )

    /** The live broadcast as [user] sees it; null when none is. */
    private fun live(user: User?) = broadcasts.lastOrNull { it.status == "live" }?.let { broadcastJson(it, user) }

    /** The alerts to [user] that nobody answered and [user] hasn't marked seen: the staff home's missed alerts. */
    fun missed(user: User): List<Obj> = alerts.filter { it.to == user.uid && it.state == "open" && !it.seen }.map { alertJson(it, user) }

    /** The Safety page: [user] null for the public one, without the RAs' contacts. */
    fun card(user: User?): Obj = mapOf(
        "emergency" to emergency, "contacts" to contacts + listOfNotNull(room.housing.number), "nonUrgent" to nonUrgent,
        "ras" to if (user == null) emptyList() else raUsers().map { u ->
            mapOf(
                "id" to u.uid, "name" to u.name, "me" to (u == user),
                "contacts" to listOfNotNull(u.contacts["phone"]?.let { mapOf("key" to "phone", "label" to "Phone", "value" to it, "href" to "tel:${it.filter { c -> c.isDigit() || c == '+' }}") }),
            )
        },
        "canAlert" to (user != null), "reasons" to REASONS.map { (key, emoji, label) -> mapOf("key" to key, "emoji" to emoji, "label" to label) },
        "alerts" to user?.let(::alertsOf),
        "canBroadcast" to (user != null && user in raUsers()),
        "templates" to TEMPLATES.map { (key, emoji, label) -> mapOf("key" to key, "emoji" to emoji, "label" to label, "title" to label) },
        "broadcast" to live(user),
        "public" to (user == null),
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

    /** A broadcast as [user] sees it: the sender and RAs also see who answered and who needs help. */
    fun broadcastJson(b: BroadcastSent, user: User?): Obj {
        val (_, emoji, _) = TEMPLATES.firstOrNull { it.first == b.template } ?: TEMPLATES.last()
        val lead = user != null && (user.uid == b.from || user in raUsers())
        return mapOf(
            "id" to b.id, "emoji" to emoji, "title" to b.title, "body" to b.body, "askSafe" to b.askSafe, "from" to name(b.from),
            "fromMe" to (b.from == user?.uid), "at" to hm(b.atMs), "status" to b.status, "resolvedAt" to b.endedMs?.let(::hm),
            "myResponse" to user?.let { b.responses[it.uid] }?.takeIf { it != "read" },
            "canResolve" to (lead && b.status == "live"), "canRetract" to (b.from == user?.uid && b.status == "live"),
            "stats" to if (!lead) null else mapOf(
                "recipients" to b.recipients.size, "delivered" to b.recipients.size, "read" to b.responses.size,
                "safe" to b.responses.values.count { it == "safe" }, "help" to b.responses.values.count { it == "help" },
                "noAnswer" to b.recipients.count { it !in b.responses || b.responses[it] == "read" },
            ),
            "needHelp" to if (!lead) emptyList() else b.responses.filterValues { it == "help" }.keys.map { mapOf("id" to it, "name" to name(it), "room" to room.users[it]?.room, "at" to hm(b.atMs)) },
        )
    }

    /** Past and present broadcasts, newest first. */
    fun history(user: User): Obj = mapOf("broadcasts" to broadcasts.reversed().map { broadcastJson(it, user) })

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

    /** `GET /api/admin/safety`: the contacts as the admin edits them, the RAs, alerts and broadcasts, and who is banned from urgent alerts. */
    fun admin(user: User): Obj = mapOf(
        "presets" to emptyList<Obj>(), "contacts" to contacts,
        "ras" to raUsers().map { mapOf("name" to it.name) },
        "alerts" to alerts.map { alertJson(it, user) }, "broadcasts" to broadcasts.reversed().map { broadcastJson(it, user) },
        "banned" to banned.map { (uid, until) -> mapOf("id" to uid, "name" to name(uid), "until" to until) }, "critical" to false,
    )

    /** `POST /api/admin/safety`: save a contact (a new one without id), remove one, put them in the order of [ids], or unban a member. */
    private fun adminAct(body: Obj): Obj {
        val id = (body["id"] as? Number)?.toInt()
        return when (body["action"]) {
            "reorder" -> {
                val ids = (body["ids"] as? List<*>).orEmpty().map { (it as? Number)?.toInt() }
                if (ids.sortedBy { it } != contacts.map { it["id"] as Int }.sorted()) failure("ids", "The list has changed. Pull to refresh.")
                else {
                    contacts.sortBy { ids.indexOf(it["id"] as Int) }
                    ok("Order saved.")
                }
            }
            "save" -> {
                val text = { key: String -> (body[key] as? String)?.trim()?.ifEmpty { null } }
                val old = contacts.indexOfFirst { it["id"] == id }
                val label = text("label")
                val phone = text("phone")
                when {
                    id != null && old < 0 -> failure("missing", "That contact is gone.")
                    label == null -> failure("label", "Give the contact a name.")
                    phone == null -> failure("phone", "Write the phone number.")
                    else -> {
                        val number = mapOf(
                            "id" to (id ?: ((contacts.maxOfOrNull { it["id"] as Int } ?: 0) + 1)),
                            "emoji" to (contacts.getOrNull(old)?.get("emoji") ?: "☎️"), "label" to label, "phone" to phone,
                            "href" to "tel:" + phone.filter { it == '+' || it.isDigit() }, "note" to text("note"),
                            "url" to text("url"), "urlLabel" to text("urlLabel"), "hours" to text("hours"),
                            "weekdays" to (body["weekdays"] == true), "preset" to text("preset"),
                        )
                        if (old < 0) contacts += number else contacts[old] = number
                        ok("Saved.")
                    }
                }
            }
            "remove" -> if (contacts.removeIf { it["id"] == id }) ok("Removed.") else failure("missing", "That contact is gone.")
            "unban" -> if (banned.remove(body["uid"] as? String) != null) ok("They can send urgent alerts again.") else failure("missing", "They aren't banned.")
            else -> failure("action", "That isn't something safety contacts can do.")
        }
    }

    /** One safety action; null when the path isn't one. */
    fun act(user: User, path: String, body: Obj): Obj? = when (path) {
        "/api/broadcast" -> {
            val template = body["template"] as? String
            val title = (body["title"] as? String).orEmpty().trim()
            val to = room.users.keys.filter { it != user.uid && (body["guests"] != false || it !in room.guests) }
            when {
                user !in raUsers() -> failure("ra", "Only an RA can send a broadcast.")
                TEMPLATES.none { it.first == template } -> failure("template", "Pick what it is about.")
                title.isEmpty() -> failure("title", "Write a title.")
                broadcasts.any { it.status == "live" } -> failure("live", "A broadcast is still live. Resolve it first.")
                body["preview"] == true -> mapOf("ok" to true, "recipients" to to.size, "message" to "It goes to ${to.size} people right away.")
                else -> {
                    val b = BroadcastSent(++seq, user.uid, template!!, title, (body["body"] as? String)?.trim()?.ifEmpty { null }, body["askSafe"] == true, room.now())
                    b.recipients += to
                    broadcasts += b
                    val text = listOfNotNull(b.body ?: "From ${user.name}", "Let your RA know you're safe or need help.".takeIf { b.askSafe }).joinToString(" ")
                    to.forEach { room.tell(it, "🚨 $title", text, "broadcast", ref = "b:${b.id}", path = "/safety/${b.id}") }
                    ok("Sent to ${to.size} people.")
                }
            }
        }
        "/api/broadcast/respond" -> {
            val b = broadcasts.firstOrNull { it.id == (body["id"] as? Number)?.toInt() && user.uid in it.recipients }
            val response = body["response"] as? String
            when {
                b == null -> failure("missing", "That broadcast isn't for you.")
                response !in listOf("safe", "help", "read") -> failure("response", "There's no such answer.")
                b.status != "live" -> failure("ended", "That broadcast has ended.")
                response == "read" -> mapOf("ok" to true).also { b.responses.putIfAbsent(user.uid, "read") }
                else -> {
                    b.responses[user.uid] = response!!
                    if (response == "help") room.tell(b.from, "🆘 ${user.name} needs help", b.title, "broadcasthelp", path = "/safety/${b.id}")
                    ok(if (response == "safe") "Thanks. Your RA knows you're safe." else "Your RA knows you need help.")
                }
            }
        }
        "/api/broadcast/retract", "/api/broadcast/resolve" -> {
            val retract = path.endsWith("retract")
            val b = broadcasts.firstOrNull { it.id == (body["id"] as? Number)?.toInt() && it.status == "live" }
            when {
                b == null -> failure("missing", "That broadcast has ended.")
                (if (retract) b.from != user.uid else user.uid != b.from && user !in raUsers()) -> failure("notyours", "Only its sender can do that.")
                else -> {
                    b.status = if (retract) "retracted" else "resolved"
                    b.endedMs = room.now()
                    if (body["notify"] == true) b.recipients.forEach {
                        room.tell(it, if (retract) "Broadcast withdrawn: ${b.title}" else "All clear: ${b.title}", "", "broadcast", path = "/safety")
                    }
                    ok(if (retract) "Broadcast withdrawn." else "Broadcast resolved.")
                }
            }
        }
        "/api/urgent" -> {
            val to = room.users[body["to"] as? String]
            val reason = body["reason"] as? String
            val left = alertsOf(user)["left"] as Int?
            when {
                to == null || to == user || (!user.admin && to !in raUsers()) -> failure("to", "Choose an RA.")
                REASONS.none { it.first == reason } -> failure("reason", "Choose what's happening.")
                left == 0 -> failure("limit", "You've sent today's urgent alert. In an emergency call 112.")
                else -> {
                    val a = UrgentAlertSent(++seq, user.uid, to.uid, reason!!, (body["where"] as? String)?.trim()?.ifEmpty { null }, room.now())
                    alerts += a
                    room.tell(to.uid, "🚨 Urgent alert from ${user.name}", REASONS.first { it.first == reason }.third, "urgent", ref = "u:${a.id}", path = "/safety")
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
                action == "seen" -> ok("Seen.").also { a.seen = true }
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
                    a.seen = false
                    a.forwarded = true
                    room.tell(to.uid, "🚨 Urgent alert from ${user.name}", REASONS.first { it.first == a.reason }.third, "urgent", ref = "u:${a.id}", path = "/safety")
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
        "/api/admin/safety" -> if (!user.admin) failure("admin", "Only admins can do that.") else adminAct(body)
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
        else -> null
    }

    /** An admin's fault report link of the facility [id] (one of the room's): [url], or none when blank. */
    fun facilityLink(id: String, url: String?): Obj {
        val link = url.orEmpty().trim()
        return when {
            link.isEmpty() -> {
                facilityLinks -= id
                ok("Link removed.")
            }
            !WEB.matches(link) -> failure("url", "That isn't a web address.")
            else -> {
                facilityLinks[id] = link
                ok("Link saved.")
            }
        }
    }

    private fun ok(message: String): Obj = mapOf("ok" to true, "message" to message)

    companion object {
        const val ALERTS_A_DAY = 1
        /** The broadcast templates: key, emoji, label (the title it starts with). */
        val TEMPLATES = listOf(
            Triple("fire", "🔥", "Fire alarm: leave the building"), Triple("water", "💧", "Water leak"),
            Triple("other", "⚠️", "Important"),
        )
        private val HM = DateTimeFormatter.ofPattern("HH:mm")
        /** What an urgent alert can be about: key, emoji, label. */
        val REASONS = listOf(
            Triple("water", "💧", "Water left running"), Triple("fire", "🔥", "Fire or smoke"), Triple("leak", "🚿", "A leak"),
            Triple("other", "⚠️", "Something else"),
        )
        private val WEB = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
    }
}
