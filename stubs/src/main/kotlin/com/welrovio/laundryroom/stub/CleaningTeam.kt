/*
 * Part of the stand-in for the room's HTTP server (see StubServer.kt): the floor's cleaning team.
 * The room keeps the groups, the cleaning days (each one a group's turn), who covers whom, the
 * days excused, the requests for covers and swaps, the favours owed and the cleaning notices; `json`
 * builds the page `/api/cleaning` answers for one member and `act` does `/api/cleaning/<what>`.
 */
package com.welrovio.laundryroom.stub

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

class CleanGroup(val id: Int, val name: String, val area: String?, val members: MutableList<String>, var lead: String? = null)

/** A cleaning day: the group whose turn it is, who covers a member (uid to uid), the members who can't come. */
class CleanDay(val day: LocalDate, var group: Int) {
    val covers = LinkedHashMap<String, String>()
    val excused = mutableSetOf<String>()
}

/** A request for a cover or a swap; [to] null and [toGroup] null: on the swap board. After a counter it waits on [from]. */
class CleanRequest(val id: Int, val kind: String, val from: String, val day: LocalDate, var day2: LocalDate?, val to: String?, val toGroup: Int?) {
    var countered = false
}

/** A favour: [debtor] owes [creditor] for [day]; [transferTo]: the creditor asked to pass it on to that member. */
class Iou(val id: Int, val debtor: String, val creditor: String, val day: LocalDate?) {
    var transferTo: String? = null
}

class CleaningTeam(private val room: Room) {
    var on = false
    val groups = mutableListOf<CleanGroup>()
    val days = mutableListOf<CleanDay>()
    val requests = mutableListOf<CleanRequest>()
    val ious = mutableListOf<Iou>()
    /** Who sees each member's favour totals, by uid ("admins" when unset). */
    val totals = HashMap<String, String>()
    /** Cleaning notices to the floor waiting for an admin: (uid, text). */
    val pending = mutableListOf<Pair<String, String>>()
    /** Notices sent today, by uid, against [NOTICES_A_DAY]. */
    private val sent = HashMap<Pair<String, LocalDate>, Int>()
    private var seq = 0

    private fun today() = Instant.ofEpochMilli(room.now()).atZone(room.zone).toLocalDate()
    private fun name(uid: String?) = room.users[uid]?.name ?: "Someone"
    private fun groupOf(uid: String) = groups.firstOrNull { uid in it.members }
    private fun group(id: Int?) = groups.firstOrNull { it.id == id }
    private fun day(key: Any?) = days.firstOrNull { it.day.toString() == key }
    private fun upcoming() = days.filter { !it.day.isBefore(today()) }.sortedBy { it.day }
    private fun label(d: LocalDate) = d.format(LABEL)
    private fun thisWeek(d: LocalDate) = ChronoUnit.DAYS.between(today(), d) < 7
    /** Whether [uid] cleans [d]: their group's turn and nobody covers them, or they cover someone. */
    private fun cleans(uid: String, d: CleanDay) = (uid in group(d.group)?.members.orEmpty() && uid !in d.covers) || uid in d.covers.values
    private fun owe(uid: String) = ious.count { it.debtor == uid }
    private fun owed(uid: String) = ious.count { it.creditor == uid }
    /** The request waits on [uid]: sent to them, to their group, or countered back to its sender. */
    private fun waitsOn(r: CleanRequest, uid: String) =
        if (r.countered) r.from == uid else r.to == uid || (r.toGroup != null && r.toGroup == groupOf(uid)?.id)

    /** The floor card's peek for [user]. */
    fun peek(user: User): Obj {
        val next = upcoming().firstOrNull { cleans(user.uid, it) }
        return mapOf(
            "mode" to "rotate", "group" to groupOf(user.uid)?.name, "owe" to owe(user.uid), "owed" to owed(user.uid),
            "waiting" to requests.count { waitsOn(it, user.uid) },
            "next" to next?.let { mapOf("day" to it.day.toString(), "label" to label(it.day), "thisWeek" to thisWeek(it.day), "area" to group(it.group)?.area) },
        )
    }

    fun json(user: User): Obj {
        val uid = user.uid
        val mine = groupOf(uid)
        fun req(r: CleanRequest) = mapOf(
            "id" to r.id, "kind" to r.kind, "from" to name(r.from), "day" to r.day.toString(), "dayLabel" to label(r.day),
            "day2" to r.day2?.toString(), "day2Label" to r.day2?.let(::label), "to" to r.to?.let(::name), "toGroup" to group(r.toGroup)?.name,
            "status" to "pending", "open" to (r.to == null && r.toGroup == null),
        )
        return mapOf(
            "on" to on, "mode" to "rotate", "modeName" to "Groups take turns", "actions" to ACTIONS, "cap" to CAP, "isAdmin" to user.admin,
            "me" to mapOf("group" to mine?.id, "owe" to owe(uid), "owed" to owed(uid), "atCap" to (owe(uid) >= CAP), "totals" to (totals[uid] ?: "admins")),
            "schedule" to upcoming().map { d ->
                val g = group(d.group)
                mapOf(
                    "day" to d.day.toString(), "label" to label(d.day), "thisWeek" to thisWeek(d.day),
                    "groups" to listOfNotNull(g?.let { mapOf("id" to it.id, "name" to it.name, "area" to it.area) }),
                    "mine" to cleans(uid, d), "myArea" to g?.area.takeIf { cleans(uid, d) },
                    "coveringFor" to d.covers.entries.firstOrNull { it.value == uid }?.key?.let(::name),
                    "coveredBy" to d.covers[uid]?.let(::name), "excused" to (uid in d.excused),
                    "people" to g?.members.orEmpty().map { m -> d.covers[m] ?: m }.map { p ->
                        mapOf("name" to name(p), "area" to g?.area, "covering" to d.covers.entries.firstOrNull { it.value == p }?.key?.let(::name))
                    },
                )
            },
            "groups" to groups.map { g ->
                mapOf(
                    "id" to g.id, "name" to g.name, "area" to g.area, "lead" to g.lead?.let(::name), "leadMe" to (g.lead == uid), "mine" to (g == mine),
                    "members" to g.members.map { m ->
                        val shown = m == uid || user.admin || totals[m] == "members"
                        mapOf("name" to name(m), "me" to (m == uid), "lead" to (g.lead == m), "owe" to owe(m).takeIf { shown }, "owed" to owed(m).takeIf { shown })
                    },
                )
            },
            "requests" to mapOf(
                "incoming" to requests.filter { waitsOn(it, uid) }.map(::req),
                "outgoing" to requests.filter { it.from == uid && !it.countered }.map(::req),
                "board" to requests.filter { it.to == null && it.toGroup == null && it.from != uid }.map(::req),
            ),
            "ious" to ious.filter { it.debtor == uid || it.creditor == uid }.map {
                mapOf(
                    "id" to it.id, "iOwe" to (it.debtor == uid), "who" to name(if (it.debtor == uid) it.creditor else it.debtor),
                    "day" to it.day?.let(::label), "transferTo" to it.transferTo?.let(::name),
                )
            },
            // Whom a favour owed to [user] can go to: the members they owe one themselves.
            "transferTargets" to ious.filter { it.debtor == uid }.distinctBy { it.creditor }.map { mapOf("id" to it.id, "name" to name(it.creditor)) },
            "people" to room.users.values.filter { it.uid != uid }.map { mapOf("uid" to it.uid, "name" to it.name, "group" to groupOf(it.uid)?.id) },
            "notify" to mapOf(
                "groups" to listOfNotNull(mine?.let { mapOf("id" to it.id, "name" to it.name) }),
                "floorDirect" to days.any { it.day == today() }, "admin" to user.admin,
                "left" to NOTICES_A_DAY - (sent[uid to today()] ?: 0), "max" to NOTICE_MAX,
                "myPending" to pending.filter { it.first == uid }.map { mapOf("text" to it.second) },
            ),
        )
    }

    /** One `/api/cleaning/<what>` action; null when the path isn't one. */
    fun act(user: User, path: String, body: Obj): Obj? {
        val uid = user.uid
        return when (path) {
            "/api/cleaning/request" -> {
                val kind = body["kind"] as? String
                val d = day(body["day"]) ?: return failure("day", "That isn't a cleaning day.")
                if (!cleans(uid, d) || uid in d.covers.values) return failure("day", "That isn't your day.")
                val to = (body["to"] as? String)?.takeIf { it in room.users }
                val toGroup = (body["toGroup"] as? Number)?.toInt()
                val day2 = day(body["day2"])?.day
                when (kind) {
                    "cover" -> if (owe(uid) >= CAP) return failure("cap", "You already owe $CAP favours: cover for someone first.")
                    "exchange" -> if (to == null || day2 == null) return failure("to", "Pick whom to swap with and their day.")
                    "aswap" -> if (to == null) return failure("to", "Pick whom to swap with.")
                    "gswap" -> if (group(toGroup) == null) return failure("group", "Pick a group.")
                    else -> return failure("kind", "There's no such request.")
                }
                val r = CleanRequest(++seq, kind, uid, d.day, day2, to, toGroup)
                requests += r
                (to?.let(::listOf) ?: group(toGroup)?.members.orEmpty()).forEach {
                    room.tell(it, "${name(uid)} asks you about ${label(d.day)}", "Open the cleaning team to answer.", "cleaning", path = "/cleaning")
                }
                ok(if (to == null && toGroup == null) "It's on the swap board." else "Asked. You'll get a notification.")
            }
            "/api/cleaning/answer" -> answer(uid, (body["id"] as? Number)?.toInt(), body["action"] as? String, day(body["day2"])?.day)
            "/api/cleaning/excuse" -> {
                val d = day(body["day"]) ?: return failure("day", "That isn't a cleaning day.")
                if (!cleans(uid, d)) return failure("day", "That isn't your day.")
                if (body["on"] == true) d.excused += uid else d.excused -= uid
                ok(if (body["on"] == true) "Your group knows you can't come." else "You're back on for ${label(d.day)}.")
            }
            "/api/cleaning/iou" -> {
                val iou = ious.firstOrNull { it.id == (body["id"] as? Number)?.toInt() && it.creditor == uid }
                    ?: return failure("missing", "That favour is settled.")
                when (body["action"]) {
                    "remind" -> {
                        room.tell(iou.debtor, "${name(uid)} asks you to repay a favour", "Cover one of their cleaning days.", "cleaning", path = "/cleaning")
                        ok("We reminded ${name(iou.debtor)}.")
                    }
                    "transfer" -> {
                        val target = ious.firstOrNull { it.id == (body["to"] as? Number)?.toInt() && it.debtor == uid }
                            ?: return failure("to", "You don't owe that person a favour.")
                        iou.transferTo = target.creditor
                        room.tell(iou.debtor, "${name(uid)} asks to pass on a favour", "You'd owe ${name(target.creditor)} instead.", "cleaning", path = "/cleaning")
                        ok("Asked ${name(iou.debtor)}.")
                    }
                    else -> failure("action", "There's no such action.")
                }
            }
            "/api/cleaning/visibility" -> {
                val value = (body["value"] as? String)?.takeIf { it in listOf("admins", "members", "me") } ?: return failure("value", "Pick who sees them.")
                totals[uid] = value
                ok("Saved.")
            }
            "/api/cleaning/notify" -> {
                val text = (body["text"] as? String).orEmpty().trim()
                val left = NOTICES_A_DAY - (sent[uid to today()] ?: 0)
                val g = groupOf(uid)
                when {
                    text.isEmpty() -> return failure("text", "Write your notice first.")
                    text.length > NOTICE_MAX -> return failure("long", "Keep it under $NOTICE_MAX characters.")
                    left <= 0 -> return failure("quota", "You've sent $NOTICES_A_DAY notices today.")
                    body["to"] == "group" && (g == null || g.id != (body["group"] as? Number)?.toInt()) -> return failure("group", "You can only notify your own group.")
                }
                sent[uid to today()] = NOTICES_A_DAY - left + 1
                if (body["to"] == "floor" && days.none { it.day == today() } && !user.admin) {
                    pending += uid to text
                    return ok("Today isn't a cleaning day, so an admin approves it first.")
                }
                val to = if (body["to"] == "group") g!!.members else room.users.keys.toList()
                to.filter { it != uid }.forEach { room.tell(it, "Cleaning notice from ${name(uid)}", text, "cleaning", path = "/cleaning") }
                ok("Sent.")
            }
            else -> null
        }
    }

    private fun answer(uid: String, id: Int?, action: String?, day2: LocalDate?): Obj {
        val r = requests.firstOrNull { it.id == id } ?: return failure("missing", "That request is settled.")
        val board = r.to == null && r.toGroup == null
        if (action == "withdraw") {
            if (r.from != uid) return failure("notyours", "That isn't your request.")
            requests -= r
            return ok("Request withdrawn.")
        }
        if (!waitsOn(r, uid) && !(board && r.from != uid)) return failure("notyours", "That request isn't for you.")
        when (action) {
            "decline" -> {
                requests -= r
                room.tell(r.from, "${name(uid)} can't help on ${label(r.day)}", "Ask someone else.", "cleaning", path = "/cleaning")
                return ok("Answered.")
            }
            "counter" -> {
                if (day2 == null || r.countered) return failure("day", "Pick one of your days.")
                r.day2 = day2
                r.countered = true
                room.tell(r.from, "${name(uid)} suggests another day", "Open the cleaning team to answer.", "cleaning", path = "/cleaning")
                return ok("Suggested ${label(day2)}.")
            }
            "accept" -> {}
            else -> return failure("action", "There's no such answer.")
        }
        requests -= r
        val d = day(r.day.toString())!!
        // The member on the other side of the request: the one who answers, or after a counter the one it was sent to.
        val other = if (r.countered) r.to!! else uid
        when (r.kind) {
            "cover" -> {
                d.covers[r.from] = other
                ious += Iou(++seq, r.from, other, r.day)
            }
            "exchange" -> {
                d.covers[r.from] = other
                day(r.day2.toString())?.covers?.set(other, r.from)
            }
            "gswap" -> r.day2?.let { day(it.toString()) }?.let { d2 -> d2.group = d.group.also { d.group = d2.group } }
        }
        room.tell(r.from, "${name(other)} said yes for ${label(r.day)}", KIND[r.kind].orEmpty(), "cleaning", path = "/cleaning")
        return ok("Thanks! ${name(r.from)} knows.")
    }

    private fun ok(message: String): Obj = mapOf("ok" to true, "message" to message)

    companion object {
        const val CAP = 2
        const val NOTICES_A_DAY = 3
        const val NOTICE_MAX = 300
        val ACTIONS = listOf("cover", "exchange", "aswap", "gswap", "excuse")
        private val KIND = mapOf("cover" to "They cover for you.", "exchange" to "You swapped days.", "aswap" to "You swapped areas.", "gswap" to "Your groups swapped.")
        private val LABEL = DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH)
    }
}
