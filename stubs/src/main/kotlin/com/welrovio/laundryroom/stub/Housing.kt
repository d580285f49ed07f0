/*
 * Part of the stand-in for the room's HTTP server (see StubServer.kt): the building's Housing
 * Office. Its staff (accounts given permissions in [Housing.staff]) send notices to the residents
 * or the RAs and see who read them, answer the residents' messages, send invoices with their PDFs,
 * keep the office hours and their own working hours, the housing number of the Safety card, and
 * invite accounts. Every answer is computed from what it stores.
 */
package com.welrovio.laundryroom.stub

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.Locale
import java.util.UUID

/** A notice from Housing to the residents or the RAs ([to]), with the members who read it. */
class HousingNoticeSent(val id: Int, val to: String, val title: String, val text: String, val by: String, val atMs: Long) {
    val readers = linkedSetOf<String>()
}

/** A resident's thread with the Housing Office. */
class HousingThread(val id: Int, val uid: String, val subject: String) {
    /** (id, from Housing, text, when). */
    val posts = mutableListOf<HousingPost>()
    var closed = false
    /** How many of Housing's answers the resident has seen. */
    var seenAnswers = 0
}

class HousingPost(val id: Int, val fromHousing: Boolean, val text: String, val atMs: Long)

/** An invoice for the resident with [email]; its original PDF when one came with it. */
class HousingInvoice(
    val id: Int, val email: String, val kind: String, val label: String?, val amount: String, val due: LocalDate,
    val period: String?, val number: String, val note: String?, val fileName: String?, val file: ByteArray?,
) {
    var status = "open"
}

/** Opening hours: the usual week (Monday first, "" closed) and the weeks changed (days null: as usual). */
class HousingHours {
    var usual: List<String>? = null
    val weeks = HashMap<String, Pair<List<String?>, String>>()
    var info: Map<String, String> = emptyMap()
}

/** An invite link to an account of [kind] for [name]. */
class HousingInvite(val id: Int, val kind: String, val name: String, val floor: String?, val by: String, val atMs: Long, val token: String)

/** A problem a member reported on the floor, with who noticed it too and its updates. */
class FloorIncident(val id: Int, val uid: String, val category: String, val title: String, val details: String?, val facility: String?, val where: String?, val atMs: Long) {
    /** open, fixed (someone said so) or closed. */
    var stage = "open"
    val metoo = linkedSetOf<String>()
    var housing = false
    var closeNote: String? = null
    /** (id, kind, text, uid, when). */
    val updates = mutableListOf<IncidentNote>()
}

class IncidentNote(val id: Int, val kind: String, val text: String?, val uid: String, val atMs: Long)

class Housing(private val room: Room) {
    /** The floor's incidents, oldest first. */
    val incidents = mutableListOf<FloorIncident>()
    /** The Housing staff: uid to their permissions (of [PERMS]). */
    val staff = LinkedHashMap<String, MutableSet<String>>()
    /** The RAs the floor chose on its Safety page (Safety.ras): uid to their floor's code. */
    val ras: Map<String, String> get() = room.safety.ras.associateWith { room.settings.floor }
    val notices = mutableListOf<HousingNoticeSent>()
    val threads = mutableListOf<HousingThread>()
    val invoices = mutableListOf<HousingInvoice>()
    val invites = mutableListOf<HousingInvite>()
    /** The office's hours, and each staffer's own working hours (none: the office's, once they took them on). */
    val office = HousingHours()
    val ownHours = HashMap<String, HousingHours>()
    val followsOffice = mutableSetOf<String>()
    /** The housing number on the residents' Safety card. */
    var number: Obj? = null
    var payUrl: String? = "https://pay.example/rent"
    private var seq = 0

    private fun next() = ++seq
    private val zone get() = ZoneId.of(room.settings.timeZone)
    private fun today() = Instant.ofEpochMilli(room.now()).atZone(zone).toLocalDate()
    private fun stamp(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).format(STAMP)
    private fun name(uid: String) = room.users[uid]?.name ?: "Someone"
    private fun officeId() = "${room.settings.floor}HOFF"

    /** What the state tells [user] of Housing: the notices for them, their invoices and messages, and their staff scope. */
    fun state(user: User): Obj = buildMap {
        put("housingNotices", notices.filter { it.to == "residents" }.map { n ->
            mapOf("id" to n.id, "title" to n.title, "text" to n.text, "by" to name(n.by), "at" to stamp(n.atMs))
        })
        val mine = invoicesOf(user)
        put("invoices", mapOf("open" to mine.count { it.status == "open" }, "overdue" to mine.count { status(it) == "overdue" }, "payUrl" to payUrl))
        put("housingContact", mapOf("on" to true, "unread" to threads.filter { it.uid == user.uid }.sumOf { unread(it) }))
        staff[user.uid]?.let { perms -> put("staff", mapOf("home" to false, "perms" to PERMS.associateWith { it in perms })) }
        val open = incidents.filter { it.stage != "closed" }
        put("incidents", mapOf(
            "open" to open.count { !waiting(it) }, "waiting" to open.count(::waiting), "canAdd" to user.verified,
            "byFacility" to open.mapNotNull { it.facility }.groupingBy { it }.eachCount(),
            "latest" to open.lastOrNull()?.let { mapOf("id" to it.id, "emoji" to CATEGORIES[it.category]?.first, "title" to it.title, "where" to it.where, "at" to stamp(it.atMs)) },
        ))
    }

    /** An open incident no admin has taken up yet. */
    private fun waiting(inc: FloorIncident) = inc.stage == "open" && !inc.housing && inc.updates.none { room.users[it.uid]?.admin == true }

    /** Housing's requests; null for a path that isn't one. */
    fun route(c: Call, user: User): Reply? {
        val perms = staff[user.uid]
        if (c.method == "GET" && c.path.startsWith("/api/invoices/") && c.path.endsWith("/file")) {
            val id = c.path.removePrefix("/api/invoices/").removeSuffix("/file").toIntOrNull()
            val inv = invoices.firstOrNull { it.id == id && (perms != null || it.email == user.email) }
            return inv?.file?.let { Reply(200, it) } ?: Reply(404, failure("missing", "That original is gone."))
        }
        val staffOnly = c.path.startsWith("/api/housing/") && c.path != "/api/housing/contact" && c.path != "/api/housing/notice/read" ||
            c.path == "/api/hours"
        if (staffOnly && perms == null) return Reply(403, failure("staff", "Only Housing staff can do that."))
        return when ("${c.method} ${c.path}") {
            "GET /api/housing/home" -> Reply(200, home(user, perms!!))
            "GET /api/invoices" -> Reply(200, mapOf(
                "invoices" to invoicesOf(user).map(::invoiceJson), "payUrl" to payUrl,
                "open" to invoicesOf(user).count { it.status == "open" }, "overdue" to invoicesOf(user).count { status(it) == "overdue" },
            ))
            "GET /api/housing/invoices" -> Reply(200, mapOf(
                "notInUse" to false, "keyReady" to true, "unmatched" to invoices.count { !matched(it) },
                "invoices" to invoices.map { invoiceJson(it) + ("email" to it.email) + ("resident" to residentOf(it)?.name) + ("matched" to matched(it)) },
            ))
            "GET /api/housing/contact" -> Reply(200, threadsJson(threads.filter { it.uid == user.uid }, staffView = false).also {
                threads.filter { t -> t.uid == user.uid }.forEach { t -> t.seenAnswers = t.posts.count { p -> p.fromHousing } }
            })
            "GET /api/housing/messages" -> {
                val closed = c.query["show"] == "closed"
                Reply(200, threadsJson(threads.filter { it.closed == closed }, staffView = true))
            }
            "GET /api/incidents" -> Reply(200, incidentsJson(user, c.query["show"] == "closed"))
            "POST /api/incidents" -> answer(report(user, c.body))
            "POST /api/incidents/action" -> answer(incidentAct(user, c.body))
            "GET /api/facility" -> if (c.query["id"] == officeId()) Reply(200, officePage(user, perms)) else Reply(404, failure("missing", "There's no such place."))
            "GET /api/housing/facilities" ->
                if ("facilities" in perms!!) Reply(200, facilities()) else Reply(403, failure("perm", "You can't see the facilities."))
            "POST /api/housing/contact" -> answer(contact(user, c.body))
            "POST /api/housing/messages" -> answer(message(c.body))
            "POST /api/housing/notice" -> answer(notice(user, perms!!, c.body))
            "POST /api/housing/notice/withdraw" -> answer(
                if (notices.removeIf { it.id == num(c.body, "id") && it.by == user.uid }) ok("Notice withdrawn.")
                else failure("missing", "That notice is gone."),
            )
            "POST /api/housing/notice/read" -> {
                val n = notices.firstOrNull { it.id == num(c.body, "id") }
                if (n != null) { if (c.body["read"] == true) n.readers += user.uid else n.readers -= user.uid }
                answer(if (n != null) mapOf("ok" to true) else failure("missing", "That notice is gone."))
            }
            "POST /api/housing/invoices" -> answer(invoiceAct(c.body))
            "POST /api/housing/safety" -> answer(safety(c.body))
            "POST /api/housing/invites" -> answer(invite(user, c.body, c.host))
            "POST /api/hours" -> answer(hours(user, c.body))
            else -> null
        }
    }

    private fun answer(body: Obj) = Reply(if (body["error"] != null) 409 else 200, body)

    private fun invoicesOf(user: User) = invoices.filter { it.email.equals(user.email, ignoreCase = true) && it.status != "void" }
    private fun residentOf(inv: HousingInvoice) = room.users.values.firstOrNull { it.email.equals(inv.email, ignoreCase = true) }
    private fun matched(inv: HousingInvoice) = residentOf(inv) != null
    private fun status(inv: HousingInvoice) = if (inv.status == "open" && inv.due < today()) "overdue" else inv.status
    private fun unread(t: HousingThread) = t.posts.count { it.fromHousing } - t.seenAnswers

    private fun invoiceJson(inv: HousingInvoice): Obj = mapOf(
        "id" to inv.id, "number" to inv.number, "period" to inv.period, "kind" to inv.kind,
        "kindLabel" to (inv.label ?: KINDS[inv.kind]), "due" to inv.due.toString(), "dueLabel" to inv.due.format(DAY),
        "status" to status(inv), "amount" to inv.amount, "currency" to "EUR", "note" to inv.note,
        "fileName" to inv.fileName, "file" to inv.file?.let { "/api/invoices/${inv.id}/file" },
    )

    private fun threadsJson(list: List<HousingThread>, staffView: Boolean): Obj = mapOf(
        "on" to true,
        "waiting" to threads.count { !it.closed && it.posts.lastOrNull()?.fromHousing == false },
        "threads" to list.sortedByDescending { it.posts.last().atMs }.map { t ->
            val who = room.users[t.uid]
            mapOf(
                "id" to t.id, "subject" to t.subject, "status" to if (t.closed) "closed" else "open",
                "unread" to if (staffView) 0 else unread(t),
                "posts" to t.posts.map { p -> mapOf("id" to p.id, "fromHousing" to p.fromHousing, "text" to p.text, "at" to stamp(p.atMs)) },
                "resident" to who?.name, "room" to who?.room, "floor" to room.settings.floorLabel,
                "waiting" to (!t.closed && t.posts.last().fromHousing.not()),
            )
        },
    )

    /** A resident's new thread ({text, subject}) or a message in one of theirs ({id, text}); writing again reopens it. */
    private fun contact(user: User, body: Obj): Obj {
        val text = (body["text"] as? String)?.trim().orEmpty()
        if (text.isEmpty()) return failure("text", "Write your message first.")
        val id = num(body, "id")
        val thread = if (id == null) {
            HousingThread(next(), user.uid, (body["subject"] as? String)?.trim()?.ifEmpty { null } ?: text.take(40)).also { threads += it }
        } else {
            threads.firstOrNull { it.id == id && it.uid == user.uid } ?: return failure("missing", "That conversation is gone.")
        }
        thread.closed = false
        thread.posts += HousingPost(next(), false, text, room.now())
        return ok("Sent to the Housing Office.")
    }

    /** Staff's reply, close or reopen of a thread. */
    private fun message(body: Obj): Obj {
        val thread = threads.firstOrNull { it.id == num(body, "id") } ?: return failure("missing", "That conversation is gone.")
        return when (body["action"]) {
            "reply" -> {
                val text = (body["text"] as? String)?.trim().orEmpty()
                if (text.isEmpty()) return failure("text", "Write your answer first.")
                thread.posts += HousingPost(next(), true, text, room.now())
                ok("Answer sent.")
            }
            "close" -> { thread.closed = true; ok("Closed.") }
            "reopen" -> { thread.closed = false; ok("Reopened.") }
            else -> failure("action", "Unknown action.")
        }
    }

    private fun notice(user: User, perms: Set<String>, body: Obj): Obj {
        val to = body["to"] as? String
        val title = (body["title"] as? String)?.trim().orEmpty()
        val text = (body["text"] as? String)?.trim().orEmpty()
        return when {
            to == "residents" && "notice" !in perms || to == "ras" && "ras" !in perms || to !in listOf("residents", "ras") ->
                failure("perm", "You can't send notices there.")
            title.isEmpty() || text.isEmpty() -> failure("text", "Write a title and the notice.")
            title.length > MAX_TITLE || text.length > MAX_TEXT -> failure("long", "That notice is too long.")
            else -> {
                notices += HousingNoticeSent(next(), to!!, title, text, user.uid, room.now())
                ok(if (to == "ras") "Sent to the RAs." else "Sent to the residents.")
            }
        }
    }

    /** Adds an invoice (no action key), or sets one's status, or withdraws it. */
    private fun invoiceAct(body: Obj): Obj {
        val inv = invoices.firstOrNull { it.id == num(body, "id") }
        return when (body["action"]) {
            "status" -> {
                val to = body["status"] as? String
                if (inv == null || inv.status == "void") failure("missing", "That invoice is gone.")
                else if (to !in listOf("open", "paid")) failure("status", "Unknown status.")
                else { inv.status = to!!; ok(if (to == "paid") "Marked paid." else "Marked open.") }
            }
            "void" -> if (inv == null || inv.status == "void") failure("missing", "That invoice is gone.") else { inv.status = "void"; ok("Invoice withdrawn.") }
            null -> addInvoice(body)
            else -> failure("action", "Unknown action.")
        }
    }

    private fun addInvoice(body: Obj): Obj {
        val email = (body["email"] as? String)?.trim().orEmpty()
        val kind = body["kind"] as? String
        val amount = (body["amount"] as? String)?.trim().orEmpty()
        val due = runCatching { LocalDate.parse(body["due"] as? String) }.getOrNull()
        val file = body["file"] as? Map<*, *>
        val bytes = (file?.get("data") as? String)?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        return when {
            !email.contains('@') -> failure("email", "Write the resident's e-mail.")
            kind !in KINDS -> failure("kind", "Pick what the invoice is for.")
            amount.toBigDecimalOrNull()?.let { it.signum() > 0 } != true -> failure("amount", "Write the amount, like 1200.00.")
            due == null -> failure("due", "Pick the due date.")
            file != null && bytes?.let { String(it.copyOf(minOf(5, it.size))) == "%PDF-" } != true -> failure("file", "The original must be a PDF.")
            else -> {
                val id = next()
                invoices += HousingInvoice(
                    id, email, kind!!, (body["label"] as? String)?.ifBlank { null }?.takeIf { kind == "other" }, amount, due,
                    body["period"] as? String, (body["number"] as? String) ?: "INV-%04d".format(id), body["note"] as? String,
                    file?.get("name") as? String, bytes,
                )
                ok("Invoice added.")
            }
        }
    }

    private fun safety(body: Obj): Obj = when (body["action"]) {
        "save" -> {
            val phone = (body["phone"] as? String)?.trim().orEmpty()
            if (phone.isEmpty()) failure("phone", "Write the phone number.")
            else {
                number = mapOf(
                    "id" to ((number?.get("id") as? Int) ?: next()), "label" to (body["label"] as? String ?: "Housing Office"),
                    "emoji" to "🏢", "phone" to phone, "href" to "tel:" + phone.filter { it == '+' || it.isDigit() },
                    "note" to (body["note"] as? String)?.ifEmpty { null }, "hours" to body["hours"], "weekdays" to (body["weekdays"] == true),
                    "preset" to "housing",
                )
                ok("The housing number is on the Safety card.")
            }
        }
        "remove" -> if (number != null && number?.get("id") == num(body, "id")) { number = null; ok("Removed.") } else failure("missing", "There's no such number.")
        else -> failure("action", "Unknown action.")
    }

    private fun invite(user: User, body: Obj, host: String): Obj {
        val kind = body["kind"] as? String
        val name = (body["name"] as? String)?.trim().orEmpty()
        return when {
            kind !in INVITE_KINDS -> failure("kind", "Pick what kind of account.")
            name.isEmpty() -> failure("name", "Write their name.")
            else -> {
                val inv = HousingInvite(next(), kind!!, name, body["floor"] as? String, user.uid, room.now(), UUID.randomUUID().toString().take(12))
                invites += inv
                mapOf("ok" to true, "message" to "Invite made.", "link" to "https://$host/invite/${inv.token}")
            }
        }
    }

    /** The office hours or a staffer's own ("ME"): the usual week, one week changed, the contact info, taking the office's on, or clearing them. */
    private fun hours(user: User, body: Obj): Obj {
        val facility = body["facility"] as? String
        val h = when (facility) {
            "ME" -> ownHours[user.uid]
            officeId() -> office
            else -> return failure("facility", "There's no such place.")
        }
        return when (body["action"]) {
            "office" -> {
                ownHours.remove(user.uid)
                followsOffice += user.uid
                ok("You now work the office hours.")
            }
            "clear" -> {
                if (facility == "ME") { ownHours.remove(user.uid); followsOffice -= user.uid } else office.usual = null
                ok("Hours cleared.")
            }
            "usual" -> {
                val days = (body["days"] as? List<*>)?.map { (it as? String)?.trim().orEmpty() }
                if (days?.size != 7 || days.any { it.isNotEmpty() && !it.equals("closed", true) && ranges(it) == null }) {
                    return failure("days", "Write each day's times like 09:00–16:00, or leave it empty when closed.")
                }
                val target = h ?: HousingHours().also { ownHours[user.uid] = it; followsOffice -= user.uid }
                target.usual = days
                ok("Hours saved.")
            }
            "week" -> {
                val key = body["week"] as? String
                val days = (body["days"] as? List<*>)?.map { (it as? String)?.trim()?.ifEmpty { null } }
                if (key == null || days?.size != 7 || days.any { it != null && !it.equals("closed", true) && ranges(it) == null }) {
                    return failure("days", "Write each day's times like 09:00–16:00, or Closed.")
                }
                val target = h ?: HousingHours().also { ownHours[user.uid] = it; followsOffice -= user.uid }
                target.weeks[key] = days to (body["note"] as? String).orEmpty()
                ok("Week saved.")
            }
            "info" -> {
                if (facility == "ME") return failure("facility", "Your own hours have no contact info.")
                office.info = listOf("place", "phone", "email", "url", "about").associateWith { (body[it] as? String)?.trim().orEmpty() }
                ok("Contact info saved.")
            }
            else -> failure("action", "Unknown action.")
        }
    }

    /** "09:00–16:00, 17:00–18:00" as minute ranges; null when it doesn't read so. */
    private fun ranges(text: String): List<IntRange>? = text.split(',').map { part ->
        val (a, b) = part.trim().split('–', '-').takeIf { it.size == 2 } ?: return null
        val from = runCatching { LocalTime.parse(a.trim()) }.getOrNull() ?: return null
        val to = runCatching { LocalTime.parse(b.trim()) }.getOrNull() ?: return null
        if (to <= from) return null
        from.toSecondOfDay() / 60 until to.toSecondOfDay() / 60
    }

    /** The week starting [monday] of [h]: each day's times, as usual or as changed. */
    private fun weekDays(h: HousingHours, monday: LocalDate): List<Pair<String?, Boolean>> {
        val changed = h.weeks[weekKey(monday)]?.first
        return (0 until 7).map { i ->
            val own = changed?.getOrNull(i)
            if (own != null) own to true else h.usual?.getOrNull(i) to false
        }
    }

    /** The days [usual] opens on, in runs: "Mon–Fri", "Mon–Wed, Fri"; null when it opens on none. */
    private fun openDays(usual: List<String>): String? {
        val runs = mutableListOf<IntRange>()
        usual.indices.filter { usual[it].isNotEmpty() && !usual[it].equals("closed", true) }.forEach { i ->
            if (runs.lastOrNull()?.last == i - 1) runs[runs.lastIndex] = runs.last().first..i else runs += i..i
        }
        val day = { i: Int -> DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.ENGLISH) }
        return runs.joinToString(", ") { if (it.first == it.last) day(it.first) else "${day(it.first)}–${day(it.last)}" }.ifEmpty { null }
    }

    private fun weekKey(monday: LocalDate) = "%d-W%02d".format(monday.get(IsoFields.WEEK_BASED_YEAR), monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))

    /** The hours as the app's HoursBlock reads them. */
    private fun hoursJson(h: HousingHours?, canEdit: Boolean, withInfo: Boolean): Obj {
        val today = today()
        val thisMonday = today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val set = h?.usual != null || h?.weeks?.isNotEmpty() == true
        fun week(monday: LocalDate, label: String): Obj {
            val days = if (h == null) List(7) { null to false } else weekDays(h, monday)
            return mapOf(
                "key" to weekKey(monday), "label" to label, "from" to monday.format(DAY), "to" to monday.plusDays(6).format(DAY),
                "changed" to days.any { it.second }, "note" to h?.weeks?.get(weekKey(monday))?.second?.ifEmpty { null },
                "days" to days.mapIndexed { i, (text, changed) ->
                    val date = monday.plusDays(i.toLong())
                    val closed = text != null && (text.isEmpty() || text.equals("closed", true))
                    mapOf(
                        "key" to date.toString(), "day" to date.format(WEEKDAY), "date" to date.format(DAY), "today" to (date == today),
                        "past" to (date < today), "closed" to closed,
                        "ranges" to if (closed) emptyList() else text?.let(::ranges)?.let { text.split(',').map(String::trim) }, "changed" to changed,
                    )
                },
            )
        }
        val now = Instant.ofEpochMilli(room.now()).atZone(zone)
        val todayText = h?.let { weekDays(it, thisMonday)[today.dayOfWeek.value - 1].first }
        val open = todayText?.let(::ranges)?.any { (now.hour * 60 + now.minute) in it } == true
        return buildMap {
            put("set", set)
            if (set) put("now", mapOf("open" to open, "tone" to if (open) "good" else "", "label" to if (open) "Open now" else "Closed now"))
            put("thisWeek", week(thisMonday, "This week"))
            put("nextWeek", week(thisMonday.plusWeeks(1), "Next week"))
            put("info", if (withInfo) office.info else emptyMap<String, String>())
            put("canEdit", canEdit)
            put("template", h?.usual ?: List(7) { "" })
            put("weeks", (0 until 8).map { i ->
                val monday = thisMonday.plusWeeks(i.toLong())
                val w = h?.weeks?.get(weekKey(monday))
                mapOf("key" to weekKey(monday), "label" to "Week ${monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}", "note" to w?.second, "days" to (w?.first ?: List(7) { null }))
            })
            put("thisWeekKey", weekKey(thisMonday))
            put("maxWeek", 8)
        }
    }

    /** The floor's incidents, open or [closed], with the actions [user] may take on each. */
    private fun incidentsJson(user: User, closed: Boolean): Obj {
        val open = incidents.filter { it.stage != "closed" }
        return mapOf(
            "on" to true, "canAdd" to user.verified,
            "rules" to "Report what's broken or unsafe on the floor. Everyone on the floor sees it; an admin takes it up.",
            "categories" to CATEGORIES.map { (k, v) -> mapOf("key" to k, "emoji" to v.first, "label" to v.second, "hint" to "") },
            "places" to listOf(mapOf("id" to "${room.settings.floor}LARM", "name" to room.settings.title)),
            "max" to mapOf("title" to 60, "details" to 500, "place" to 60), "show" to if (closed) "closed" else "open",
            "list" to incidents.filter { (it.stage == "closed") == closed }.reversed().map { incidentJson(it, user) },
            "counts" to mapOf("open" to open.count { !waiting(it) }, "waiting" to open.count(::waiting)),
        )
    }

    private fun incidentJson(inc: FloorIncident, user: User): Obj {
        val mine = inc.uid == user.uid
        val isOpen = inc.stage != "closed"
        val actions = buildList {
            if (isOpen && !mine) add(mapOf("key" to "metoo", "label" to if (user.uid in inc.metoo) "Not me any more" else "Me too"))
            if (isOpen) add(mapOf("key" to "comment", "label" to "Add an update", "input" to mapOf("title" to "Add an update", "placeholder" to "What's new?", "optional" to false, "max" to 300)))
            if (inc.stage == "open" && (mine || user.admin)) add(mapOf("key" to "fixed", "label" to "It's fixed", "style" to "primary"))
            if (inc.stage == "fixed") add(mapOf("key" to "still", "label" to "Still a problem"))
            if (isOpen && user.admin && !inc.housing) add(mapOf("key" to "housing", "label" to "Report to Housing"))
            if (isOpen && user.admin) add(mapOf("key" to "close", "label" to "Close", "style" to "danger", "input" to mapOf("title" to "Close it", "placeholder" to "A note (optional)", "optional" to true, "max" to 300)))
            if (!isOpen && user.admin) add(mapOf("key" to "reopen", "label" to "Reopen"))
        }
        return buildMap {
            put("id", inc.id); put("category", inc.category); put("emoji", CATEGORIES[inc.category]?.first)
            put("categoryLabel", CATEGORIES[inc.category]?.second); put("title", inc.title); put("details", inc.details)
            put("facility", inc.facility); put("where", inc.where ?: inc.facility?.let { room.settings.title })
            put("stage", inc.stage); put("stageLabel", STAGES[inc.stage]); put("by", name(inc.uid)); put("mine", mine)
            put("at", stamp(inc.atMs)); put("metoo", inc.metoo.size); put("iMetoo", user.uid in inc.metoo)
            if (inc.housing) put("housing", emptyMap<String, Any?>())
            put("closeNote", inc.closeNote); put("comments", inc.updates.size); put("actions", actions)
            put("updates", inc.updates.map { u ->
                mapOf("id" to u.id, "kind" to u.kind, "text" to u.text, "by" to name(u.uid), "mine" to (u.uid == user.uid), "at" to stamp(u.atMs))
            })
        }
    }

    private fun report(user: User, body: Obj): Obj {
        val category = body["category"] as? String
        val title = (body["title"] as? String)?.trim().orEmpty()
        val facility = (body["facility"] as? String)?.takeIf { it == "${room.settings.floor}LARM" }
        val where = (body["where"] as? String)?.trim()?.ifEmpty { null }
        return when {
            !user.verified -> failure("verify", "An admin confirms your room first.")
            category == null || category !in CATEGORIES -> failure("category", "Pick what kind of problem it is.")
            title.isEmpty() -> failure("title", "Say what's wrong.")
            facility == null && where == null -> failure("where", "Say where it is.")
            else -> {
                incidents += FloorIncident(next(), user.uid, category, title.take(60), (body["details"] as? String)?.trim()?.ifEmpty { null }, facility, where, room.now())
                ok("Reported. Everyone on the floor can see it.")
            }
        }
    }

    private fun incidentAct(user: User, body: Obj): Obj {
        val inc = incidents.firstOrNull { it.id == num(body, "id") } ?: return failure("missing", "That incident is gone.")
        val offered = (incidentJson(inc, user)["actions"] as List<*>).map { (it as Map<*, *>)["key"] }
        val action = body["action"] as? String
        if (action !in offered) return failure("action", "You can't do that now.")
        val text = (body["text"] as? String)?.trim()?.ifEmpty { null }
        fun note(kind: String) { inc.updates += IncidentNote(next(), kind, text, user.uid, room.now()) }
        return when (action) {
            "metoo" -> { if (!inc.metoo.remove(user.uid)) inc.metoo += user.uid; ok("Noted.") }
            "comment" -> if (text == null) failure("text", "Write the update first.") else { note("comment"); ok("Update added.") }
            "fixed" -> { inc.stage = "fixed"; note("fixed"); ok("Marked fixed.") }
            "still" -> { inc.stage = "open"; note("still"); ok("Marked still a problem.") }
            "housing" -> { inc.housing = true; note("housing"); ok("Reported to Housing.") }
            "close" -> { inc.stage = "closed"; inc.closeNote = text; note("closed"); ok("Closed.") }
            else -> { inc.stage = "open"; note("reopened"); ok("Reopened.") }
        }
    }

    /** The Housing Office's own page: its hours and contact info, which staff with the hours permission edit. */
    private fun officePage(user: User, perms: Set<String>?): Obj = mapOf(
        "facility" to mapOf("id" to officeId(), "type" to "HOFF", "name" to "Housing Office", "hacks" to 0, "openIncidents" to 0),
        "equipment" to emptyList<Obj>(), "canReport" to false, "isAdmin" to user.admin,
        "hours" to hoursJson(office, canEdit = perms?.contains("hours") == true, withInfo = true), "about" to "",
    )

    /** How often staff opened the facilities page. */
    var facilityViews = 0
    private var lastView: Long? = null

    /** The floors and their facilities as staff see them: the laundry room's machines, each free, in use or out of order. */
    private fun facilities(): Obj {
        val seen = lastView
        facilityViews++
        lastView = room.now()
        val floors = listOf(room.settings.floor to room.settings.floorLabel) + room.settings.otherFloors
        return mapOf(
            "now" to stamp(room.now()), "privacy" to "Housing sees how the machines are, never who uses them.",
            "canUsage" to false, "canRepair" to true,
            "housing" to mapOf("views" to facilityViews, "exports" to 0, "last" to seen?.let(::stamp)),
            "floors" to floors.map { (code, label) ->
                val laundry = if (code != room.settings.floor) emptyList() else listOf(
                    mapOf(
                        "id" to "${code}LARM", "floor" to code, "type" to "LARM", "name" to room.settings.title,
                        "tone" to if (room.machines.any { it.outOfOrder != null }) "bad" else "good",
                        "items" to room.machines.map { m ->
                            val (tone, status) = when {
                                m.outOfOrder != null -> "bad" to "Out of order"
                                m.load != null -> "warn" to "In use"
                                else -> "good" to "Free"
                            }
                            mapOf(
                                "kind" to m.kind, "n" to m.n, "note" to m.outOfOrder, "name" to m.name,
                                "emoji" to if (m.kind == "dryer") "🌀" else "🫧", "status" to mapOf("tone" to tone, "label" to status),
                            )
                        },
                        "problems" to problems("${code}LARM"),
                    ),
                )
                mapOf("code" to code, "label" to label, "tone" to (laundry.firstOrNull()?.get("tone") ?: "good"), "facilities" to laundry)
            },
        )
    }

    /** The open problems of the facility [id]: its machines out of order (negative ids, apart from the incidents'), then its open incidents. */
    private fun problems(id: String): List<Obj> = room.machines.filter { it.outOfOrder != null }.map { m ->
        mapOf("id" to -m.n, "emoji" to CATEGORIES.getValue("broken").first, "category" to "broken", "title" to "${m.name}: ${m.outOfOrder}", "stage" to "Out of order",
            "reported" to m.outOfOrderMs?.let { stamp(it) }, "days" to m.outOfOrderMs?.let { (room.now() - it) / Room.DAY })
    } + incidents.filter { it.facility == id && it.stage != "closed" }.map { inc ->
        mapOf(
            "id" to inc.id, "emoji" to CATEGORIES[inc.category]?.first, "category" to inc.category, "title" to inc.title, "where" to inc.where,
            "stage" to STAGES[inc.stage], "reported" to stamp(inc.atMs), "days" to (room.now() - inc.atMs) / Room.DAY,
        )
    }

    /** The staff home of [user], who has [perms]. */
    private fun home(user: User, perms: Set<String>): Obj = buildMap {
        put("me", mapOf("name" to user.name, "admin" to user.admin, "perms" to PERMS.associateWith { it in perms }, "floors" to "All floors"))
        put("missed", room.safety.missed(user))
        put("permLabels", PERM_LABELS)
        put("floors", (listOf(room.settings.floor to room.settings.floorLabel) + room.settings.otherFloors).map { (c, l) -> mapOf("code" to c, "label" to l) })
        val own = ownHours[user.uid]
        val source = when {
            own != null -> "own"
            user.uid in followsOffice -> "office"
            else -> "none"
        }
        val duty = hoursJson(if (source == "office") office else own, canEdit = true, withInfo = false)
        @Suppress("UNCHECKED_CAST")
        val dutyNow = duty["now"] as? Obj
        put("duty", duty + mapOf("onDuty" to (dutyNow?.get("open") == true), "label" to (dutyNow?.get("label") ?: "Hours not set"), "source" to source))
        val officeNow = hoursJson(office, canEdit = "hours" in perms, withInfo = true)
        put("hours", mapOf(
            "id" to officeId(), "name" to "Housing Office", "set" to officeNow["set"], "now" to officeNow["now"],
            "week" to office.usual?.let(::openDays), "today" to office.usual?.getOrNull(today().dayOfWeek.value - 1)?.ifEmpty { null },
            "canEdit" to ("hours" in perms),
        ))
        put("housingNumber", mapOf("row" to number, "canEdit" to ("safety" in perms)))
        put("notices", notices.map { n ->
            val recipients = if (n.to == "ras") ras.keys else room.users.keys.filter { it !in staff }
            mapOf(
                "id" to n.id, "kind" to "building", "to" to n.to, "title" to n.title, "text" to n.text, "by" to name(n.by),
                "mine" to (n.by == user.uid), "at" to stamp(n.atMs), "recipients" to recipients.size,
                "read" to n.readers.count { it in recipients }, "acked" to 0,
            )
        })
        put("incidents", incidents.filter { it.housing && it.stage != "closed" }.map { inc ->
            mapOf(
                "id" to inc.id, "emoji" to CATEGORIES[inc.category]?.first, "title" to inc.title, "details" to inc.details,
                "where" to (inc.where ?: room.settings.title), "stage" to inc.stage, "stageLabel" to STAGES[inc.stage],
                "toHousing" to (inc.updates.lastOrNull { it.kind == "housing" }?.let { "${name(it.uid)} · ${stamp(it.atMs)}" } ?: ""),
                "floor" to room.settings.floorLabel, "auto" to false,
            )
        })
        put("opened", room.openedToHousing())
        put("ras", ras.map { (uid, floor) -> mapOf("name" to name(uid), "floor" to floor) })
        if ("accounts" in perms) put("accounts", mapOf(
            "kinds" to INVITE_KINDS.map { (k, l) -> mapOf("key" to k, "label" to l) },
            "invites" to invites.map { iv ->
                mapOf(
                    "id" to iv.id, "kind" to iv.kind, "kindLabel" to INVITE_KINDS[iv.kind], "name" to iv.name, "floor" to iv.floor,
                    "by" to name(iv.by), "at" to stamp(iv.atMs), "status" to "live",
                    "until" to stamp(iv.atMs + INVITE_DAYS * Room.DAY), "canRevoke" to false,
                )
            },
            "days" to INVITE_DAYS, "perms" to PERMS,
        ))
        put("max", mapOf("title" to MAX_TITLE, "text" to MAX_TEXT))
    }

    private fun num(body: Obj, key: String) = (body[key] as? Number)?.toInt()

    companion object {
        /** What a staffer may do: notices to residents, to RAs, emergency broadcasts, messages, invoices, the office hours, the housing number, invites and the facilities. */
        val PERMS = listOf("notice", "ras", "urgent", "messages", "invoices", "hours", "safety", "accounts", "facilities")
        private val PERM_LABELS = mapOf(
            "notice" to "Notices to residents", "ras" to "Notices to RAs", "urgent" to "Emergency broadcasts",
            "messages" to "Messages", "invoices" to "Invoices", "hours" to "Office hours", "safety" to "Housing number",
            "accounts" to "Invite accounts", "facilities" to "Facilities",
        )
        private val KINDS = mapOf(
            "rent" to "Rent", "deposit" to "Deposit", "utilities" to "Utilities", "internet" to "Internet", "cleaning" to "Cleaning", "other" to "Other",
        )
        /** The kinds of incident: emoji and label. */
        private val CATEGORIES = mapOf(
            "broken" to ("🔧" to "Something broken"), "mess" to ("🧽" to "Needs cleaning"),
            "safety" to ("⚠️" to "Safety"), "other" to ("🚩" to "Other"),
        )
        private val STAGES = mapOf("open" to "Open", "fixed" to "Said fixed", "closed" to "Closed")
        private val INVITE_KINDS = mapOf("resident" to "Resident", "ra" to "RA", "staff" to "Housing staff")
        private const val INVITE_DAYS = 7
        private const val MAX_TITLE = 120
        private const val MAX_TEXT = 2000
        private val STAMP = DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH)
        private val DAY = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH)
        private val WEEKDAY = DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)

        private fun ok(message: String): Obj = mapOf("ok" to true, "message" to message)
    }
}
