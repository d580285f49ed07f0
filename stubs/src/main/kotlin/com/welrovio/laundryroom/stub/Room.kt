/*
 * Part of the stand-in for the room's HTTP server (see StubServer.kt): one laundry room in memory,
 * with its accounts, machines and their loads, bookings, inbox notes and asks, on a clock of its
 * own (a demo room skips ahead). `state` builds the payload that the app's `LaundryState.from`
 * reads; `act` does the laundry actions. Every answer is computed from what the room holds.
 */
package com.welrovio.laundryroom.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.security.MessageDigest
import java.security.PublicKey
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

/** The room's settings, as its admin would set them. */
class Settings(
    var title: String = "Laundry room",
    /** The invite code a new account gives; empty when none is needed. */
    var code: String = "",
    var observers: Boolean = true,
    var observerNames: Boolean = false,
    var demo: Boolean = true,
    var roomRequired: Boolean = false,
    /** An admin confirms each member's room before the floor's posts, events and members open to them. */
    var verifyRooms: Boolean = false,
    /** The floor the room serves, everyone's home floor: its code and name. */
    var floor: String = "0900",
    var floorLabel: String = "9th floor",
    /** The building's other floors (code to name), which a member may view; with any, the building view is on. */
    val otherFloors: MutableList<Pair<String, String>> = mutableListOf(),
    var reservationOnly: Boolean = false,
    /** The floor's message board (posts, `Room.posts`), and whether a post or reply may be anonymous. */
    /** The room pushes messages to Android phones, so the app registers its push token. */
    var push: Boolean = false,
    /** The floor's message board (posts); its posts are not kept here. */
    var messageBoard: Boolean = false,
    var boardAnon: Boolean = true,
    /** The floor's event board (`Room.events`); an admin approves members' new events when [approveEvents]. */
    var events: Boolean = false,
    var approveEvents: Boolean = false,
    var terms: String? = "Take your laundry out when it's done and leave the machine clean.",
    var whatsNew: List<String> = listOf("Book washers and dryers up to a week ahead."),
    var timeZone: String = "Europe/Stockholm",
    var open: Int = 7,
    var close: Int = 22,
    val rules: MutableMap<String, Int> = mutableMapOf(
        "BOOK_DAYS" to 7, "MAX_UPCOMING" to 2, "NO_SHOW" to 15, "REMIND" to 15, "EARLY_CHECKIN" to 15,
        "LATE_BOOKING" to 30, "WARN_AHEAD" to 60, "CHECKIN_EXPIRE_H" to 6, "NUDGE_COOLDOWN" to 10,
    ),
    var machines: List<Pair<String, String>> = listOf("Washer 1" to "washer", "Washer 2" to "washer", "Dryer" to "dryer"),
    /** The directory of rooms that `/api/properties` searches. */
    val directory: MutableList<Obj> = mutableListOf(
        mapOf(
            "id" to "home", "name" to "Laundry room", "address" to "Main Street 1", "postal" to "752 36",
            "city" to "Uppsala", "server" to "https://laundry.example",
        ),
    ),
)

class User(val uid: String, var name: String, var room: String?, var email: String?, admin: Boolean) {
    /** Whether this account is an admin; [admin] unless it acts as a resident. */
    var canActAsResident = admin
    /** Whether the app uses this admin's account as a resident's now: it says so on each request (`X-Act-As`). */
    var actingAs = false
    val admin get() = canActAsResident && !actingAs
    private val salt = UUID.randomUUID().toString()
    private var hash: String? = null
    val blocked = linkedSetOf<String>()
    val passkeys = mutableListOf<Passkey>()
    var mustRename = false
    /** The newest update of the What's new feed the member has seen. */
    var updatesSeen = 0
    /** Whether an admin confirmed the member's room. */
    var verified = true
    /** "MM-dd", or null when the member gave none. */
    var birthday: String? = null
    var joinedMs = 0L
    /** The profile's fields, by the keys `/api/profile` sends and takes. */
    var nickname = ""
    var bio = ""
    var study = ""
    var langs: List<String> = emptyList()
    var interests: List<String> = emptyList()
    var contacts: Map<String, String> = emptyMap()
    var birthdayShow = true
    var birthYear: Int? = null
    var showAge = false
    /** Who sees each field ("c:<contact>" for a contact): a tier of [Room.TIERS]. */
    val privacy = HashMap<String, String>()
    /** An emoji avatar on its colour, or the id of an uploaded photo in [Room.media]; neither: initials. */
    var avatarEmoji: String? = null
    var avatarColor = "#5b8def"
    var photo: String? = null
    /** The status as the app reads it (kind, emoji, label, text, from, to, untilTs); null: none. */
    var status: Obj? = null
    /** The days the cleaning team's rota has the member on duty. */
    val duties = mutableListOf<LocalDate>()
    /** The theme the member picked (null: the room's default) and the language choice the app saved. */
    var theme: String? = null
    var language: String? = null
    /** The notification groups and kinds, and the e-mails, the member turned off. */
    val notifyOff = mutableSetOf<String>()
    val emailOff = mutableSetOf<String>()
    /** The push tokens of the member's phones (`/api/fcm`), which push messages go to. */
    val pushTokens = mutableSetOf<String>()

    fun setPassword(password: String) {
        hash = digest(password)
    }

    fun checks(password: String?) = password != null && hash != null && hash == digest(password)

    private fun digest(password: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + password).toByteArray()).joinToString("") { "%02x".format(it) }
}

/** A passkey on an account: its credential id and ES256 public key. */
class Passkey(val id: String, val key: PublicKey, val label: String, val addedMs: Long) {
    var usedMs: Long? = null
}

class Machine(val n: Int, val name: String, val kind: String, val link: String) {
    var load: Load? = null
    var outOfOrder: String? = null
    /** When an admin marked it out of order; null while it works. */
    var outOfOrderMs: Long? = null
    /** The id of the admin ask that decides who has this machine. */
    var disputed: String? = null
}

/** A load checked in on a machine; no end when it runs without a timer. */
class Load(val uid: String, val sinceMs: Long, var endsMs: Long?) {
    var instruction: String? = null
    var doneSent = false
    var nudgedMs = 0L
    var takeover: Takeover? = null
}

/** Who had the machine before a takeover, and until when they may contest it. */
class Takeover(val id: String, val before: Load, val untilMs: Long)

class Booking(val id: Int, val uid: String, val machine: Int, val day: LocalDate, val hour: Int) {
    var used = false
}

class Note(val id: Int, val uid: String, val title: String, val body: String, val kind: String, val ref: String?, val path: String?) {
    var seen = false
    var pushed = false
}

/** Feedback a member sent; an admin's reply and the done mark are set on it later. */
class Feedback(val id: Int, val uid: String, val kind: String, val text: String, val atMs: Long, val page: String?) {
    var reply: String? = null
    var repliedBy: String? = null
    var done = false
}

/** One entry of the What's new feed. */
class Update(val id: Int, val kind: String, val title: String, val body: String?, val version: String?, val link: String?, val atMs: Long)

/** How one member arranged a home page: the cards' order and the ones turned off. */
class Layout(val order: List<String>, val hidden: List<String>)

/** A role given to a member, on the whole building or one floor ([scope]). */
class RoleGrant(val id: Int, val uid: String, val role: String, val scope: String, val atMs: Long, val by: String)

/** A request waiting for an answer: for one account, or for the admins when [uid] is null. */
class Ask(
    val id: String, val kind: String, val uid: String?, val title: String, val body: String?, val machine: Int?,
    val actions: List<Pair<String, String>>,
    /** The accounts the answer is told to. */
    val parties: List<String>,
    /** What a report is about ("note" or "name"), or the load a takeover decision can give back. */
    val what: String? = null,
    val restore: Load? = null,
)

/** A group of notifications the members can turn off, with the kinds in it. */
class NotifyGroup(val key: String, val label: String, val note: String?, val locked: Boolean, val types: List<Pair<String, String>>)

/** A post on the floor's board; [reveal]: an admin asked who wrote it (anonymous posts). */
class Post(val id: Int, val uid: String, val text: String, val anon: Boolean, val atMs: Long, var visibility: String) {
    val replies = mutableListOf<PostReply>()
    /** The changes to who can see it: from, to, by whom, when, whether the floor was told. */
    val log = mutableListOf<Obj>()
    var reveal: Reveal? = null
    /** Hidden from everyone but its author by an admin's decision ("admin"), or null. */
    var hiddenBy: String? = null
    /** Who reported it. */
    val reporters = mutableSetOf<String>()
}

class PostReply(val id: Int, val uid: String, val text: String, val anon: Boolean, val atMs: Long) {
    var hiddenBy: String? = null
    val reporters = mutableSetOf<String>()
}

/** An admin's question who wrote a post: "pending" until the author answers "agreed" or "declined". */
class Reveal(val by: String, val why: String, var status: String = "pending")

/** An event on the floor's calendar, with who signed up and who waits, in order. */
class FloorEvent(val id: Int, val uid: String) {
    var title = ""
    var emoji = "📅"
    var place = ""
    var details = ""
    var kind = "info"
    var url = ""
    var capacity: Int? = null
    var date: LocalDate = LocalDate.MIN
    var time = "19:00"
    var end = ""
    var cover: String? = null
    var palette = ""
    var visibility = "floor"
    var status: String? = null
    var cancelled = false
    val going = mutableListOf<String>()
    val waitlist = mutableListOf<String>()
    val log = mutableListOf<Obj>()
}

class Room(val settings: Settings, val demo: Boolean = false) {
    val users = LinkedHashMap<String, User>()
    val machines = settings.machines.mapIndexed { i, (name, kind) -> Machine(i + 1, name, kind, UUID.randomUUID().toString().take(8)) }
    val bookings = mutableListOf<Booking>()
    val notes = mutableListOf<Note>()
    val asks = mutableListOf<Ask>()
    /** Announcements posted to the building, newest last. */
    val announcements = mutableListOf<Obj>()
    /** Members' own home layouts, by uid and home ("floor" or "building"). */
    val layouts = HashMap<Pair<String, String>, Layout>()
    /** The floor page's order an admin made everyone's default; null: the built-in one. */
    var homeDefault: List<String>? = null
    /** The members' feedback, oldest first. */
    val feedback = mutableListOf<Feedback>()
    /** The What's new feed, oldest first. */
    val updates = mutableListOf<Update>()
    /** The theme an admin made everyone's default. */
    var themeDefault = "classic"
    /** Walk-ins an admin allowed: uid to (machine, until). */
    val walkins = HashMap<String, Pair<Int, Long>>()
    /** Uploaded pictures by id, served back under `/api/media/<id>`. */
    val media = HashMap<String, ByteArray>()
    /** The building's Housing Office. */
    val housing = Housing(this)
    /** How far this room's clock runs ahead of the real one. */
    var offsetMs = 0L
    /** The stops, notices and bikes around the building. */
    val surroundings = Surroundings(this)
    /** The floor's cleaning team. */
    val cleaningTeam = CleaningTeam(this)
    /** Safety: contacts, RAs and the fault report links. */
    val safety = Safety(this)
    private var seq = 0
    private var scenario = ""

    val zone: ZoneId get() = ZoneId.of(settings.timeZone)

    fun now() = System.currentTimeMillis() + offsetMs

    private fun next() = ++seq
    private fun rule(key: String) = settings.rules.getValue(key)
    private fun hm(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).format(HM)
    private fun dayOf(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()
    private fun today() = Instant.ofEpochMilli(now()).atZone(zone).toLocalDate()
    private fun hourNow() = Instant.ofEpochMilli(now()).atZone(zone).hour
    private fun at(day: LocalDate, hour: Int) = day.atStartOfDay(zone).plusHours(hour.toLong()).toInstant().toEpochMilli()
    private fun start(b: Booking) = at(b.day, b.hour)
    private fun end(b: Booking) = start(b) + HOUR
    /** When an unused booking is given up (the no-show rule). */
    private fun releaseAt(b: Booking) = start(b) + rule("NO_SHOW") * MIN
    /** The booking whose hour is running on [m]. */
    private fun current(m: Machine) = bookings.firstOrNull { it.machine == m.n && now() >= start(it) && now() < end(it) }
    /** [user]'s bookings not yet over, the ones MAX_UPCOMING counts. */
    private fun upcoming(user: User) = bookings.filter { it.uid == user.uid && end(it) > now() }.sortedBy { start(it) }
    private fun name(uid: String?) = users[uid]?.name ?: "Someone"
    private fun machine(n: Int?) = machines.firstOrNull { it.n == n }
    private fun clock(hour: Int) = "%02d:00".format(hour)
    private fun cycle(m: Machine) = MIN * when (m.kind) { "dryer" -> 60; "cabinet" -> 90; else -> 45 }

    private fun dayLabel(day: LocalDate) = when (day) {
        today() -> "Today"
        today().plusDays(1) -> "Tomorrow"
        today().minusDays(1) -> "Yesterday"
        else -> day.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.ENGLISH))
    }

    fun addUser(name: String, password: String, room: String?, email: String?): User {
        // The room's first account is its admin.
        val user = User("u${next()}", name, room, email, admin = users.isEmpty())
        user.verified = user.admin || !settings.verifyRooms
        user.setPassword(password)
        user.joinedMs = now()
        users[user.uid] = user
        return user
    }

    fun tell(uid: String, title: String, body: String, kind: String, ref: String? = null, path: String? = "/laundry") {
        notes += Note(next(), uid, title, body, kind, ref, path)
    }

    /** Moves the room on to its clock: no-shows, finished timers, stale loads, expired windows. */
    fun tick() {
        val now = now()
        bookings.filter { !it.used && now >= releaseAt(it) }.forEach {
            bookings.remove(it)
            tell(it.uid, "Your booking was released", "Nobody started ${machine(it.machine)?.name} by ${hm(releaseAt(it))}, so the time is free again.", "booking")
        }
        for (m in machines) {
            val load = m.load ?: continue
            if (load.takeover?.let { now >= it.untilMs } == true) load.takeover = null
            val end = load.endsMs
            if (end != null && now >= end && !load.doneSent) {
                load.doneSent = true
                tell(load.uid, "${m.name} is done", "Pick up your laundry.", "done")
            }
            if (now >= (end ?: load.sinceMs) + rule("CHECKIN_EXPIRE_H") * HOUR && m.disputed == null) m.load = null
        }
        walkins.values.removeIf { it.second <= now }
    }

    fun config(): Obj = mapOf(
        "title" to settings.title, "needsCode" to settings.code.isNotEmpty(), "observers" to settings.observers,
        "demo" to settings.demo, "room" to mapOf("required" to settings.roomRequired), "terms" to settings.terms,
        "whatsNew" to mapOf("version" to VERSION, "items" to settings.whatsNew), "appearance" to appearance(null), "version" to VERSION,
    )

    /** Adds an entry to the What's new feed: unread for everyone until they open it. */
    fun postUpdate(kind: String, title: String, body: String?, version: String? = null, link: String? = null): Update =
        Update(next(), kind, title, body, version, link, now()).also { updates += it }

    /** Posts an announcement to the whole building. */
    fun announce(text: String) {
        announcements += mapOf("id" to next(), "text" to text, "posted" to dayLabel(today()))
    }

    /** The state as [user] sees it (null: an observer), with the booking board of [dayKey], for the floor [viewed] when it is known. */
    fun state(user: User?, dayKey: String?, viewed: String? = null): Obj {
        val now = now()
        val days = (0 until rule("BOOK_DAYS")).map { today().plusDays(it.toLong()) }
        val day = days.firstOrNull { it.toString() == dayKey } ?: today()
        val hide = user == null && !settings.observerNames
        return buildMap {
            put("title", settings.title)
            put("now", hm(now))
            put("nowTs", now / 1000.0)
            put("timeZone", settings.timeZone)
            put("version", VERSION)
            put("rules", settings.rules + mapOf("open" to clock(settings.open), "close" to clock(settings.close)))
            put("days", days.map { mapOf("key" to it.toString(), "label" to dayLabel(it)) })
            put("day", day.toString())
            put("board", board(user, day, hide))
            put("machines", machines.map { machineJson(it, user, hide) })
            put("maxTimer", MAX_TIMER)
            put("settings", mapOf("timerChoices" to listOf(30, 45, 60, 90), "timerDefault" to 45, "timerMax" to MAX_TIMER, "contestMinutes" to CONTEST))
            put("room", mapOf(
                "status" to if (settings.reservationOnly) "reservation" else "open",
                "walkin" to listOfNotNull(walkins[user?.uid]?.let { machine(it.first)?.name }),
            ))
            put("announcements", announcements.filter { phase(it) == "active" }.map(::annJson))
            val floors = listOf(settings.floor to settings.floorLabel) + settings.otherFloors
            val (code, label) = floors.firstOrNull { it.first == viewed } ?: floors[0]
            put("floor", mapOf(
                "code" to code, "label" to label, "awayFromLaundry" to (code != settings.floor),
                "choices" to floors.map { (c, l) -> mapOf("code" to c, "label" to l) },
            ))
            put("visibility", mapOf("options" to tiers()))
            put("terms", settings.terms)
            put("whatsNew", mapOf("version" to VERSION, "items" to settings.whatsNew))
            put("appearance", appearance(user))
            put("messageBoard", mapOf("on" to settings.messageBoard, "anon" to settings.boardAnon))
            put("messageBoard", mapOf("on" to settings.messageBoard, "anon" to false))
            put("android", mapOf("push" to settings.push))
            // The home's facilities: this laundry room, under the floor's code.
            put("facilities", places().map { mapOf("id" to it.id, "type" to it.type, "name" to it.name, "ready" to (it.id == places()[0].id), "hacks" to hacksAt(it.id).size) })
            if (hacks.isNotEmpty()) put("hacks", hacksPeek())
            if (demo) put("demo", mapOf(
                "scenario" to scenario, "title" to "Demo", "hint" to "Nothing here is real: try anything.",
                "scenarios" to SCENARIOS.map { (key, title) -> mapOf("key" to key, "title" to title) }, "skip" to listOf(5, 15, 60),
            ))
            put("surrounding", mapOf("on" to surroundings.on))
            if (user == null) {
                put("observer", mapOf("names" to settings.observerNames))
                return@buildMap
            }
            val mine = upcoming(user)
            put("me", mapOf(
                "name" to user.name, "hasPassword" to true, "mustRename" to user.mustRename,
                "blocked" to user.blocked.map { mapOf("id" to it, "name" to name(it)) },
                // The app reads a passkey's id under a blank key.
                "passkeys" to user.passkeys.map { k ->
                    mapOf("" to k.id, "label" to k.label, "added" to dayLabel(dayOf(k.addedMs)), "used" to k.usedMs?.let { dayLabel(dayOf(it)) })
                },
                "floor" to mapOf(
                    "status" to if (user.verified) "verified" else "pending", "room" to user.room, "code" to settings.floor, "label" to settings.floorLabel,
                    "home" to settings.floor, "homeLabel" to settings.floorLabel, "needsRoom" to (settings.roomRequired && user.room == null),
                ),
            ))
            put("bookings", mine.map { b ->
                mapOf(
                    "id" to b.id, "machine" to b.machine, "machineName" to machine(b.machine)?.name, "day" to dayLabel(b.day),
                    "dayKey" to b.day.toString(), "from" to hm(start(b)), "until" to hm(end(b)), "used" to b.used,
                    "releaseAt" to hm(releaseAt(b)),
                )
            })
            put("limit", mapOf("used" to mine.size, "max" to rule("MAX_UPCOMING")))
            put("inbox", notes.filter { it.uid == user.uid && !it.seen }.map(::noteJson))
            put("asks", asks.filter { it.uid == user.uid || (it.uid == null && user.admin) }.map { a ->
                mapOf(
                    "id" to a.id, "kind" to a.kind, "title" to a.title, "body" to a.body, "machine" to a.machine,
                    "actions" to a.actions.map { (key, label) -> mapOf("key" to key, "label" to label) },
                )
            })
            put("admin", mapOf(
                "isAdmin" to user.admin, "available" to !user.canActAsResident, "rank" to rankOf(user).takeIf { user.admin }, "role" to roleOf(user),
                "canActAsResident" to user.canActAsResident, "actingAs" to user.actingAs, "canPreview" to false,
            ))
            put("profiles", profiles(user))
            put("feedback", true)
            val latest = updates.lastOrNull()
            put("updates", mapOf(
                "unread" to updates.count { it.id > user.updatesSeen }, "canPost" to user.admin,
                "latest" to latest?.let { mapOf("title" to it.title, "kindLabel" to UPDATE_KINDS[it.kind]) },
            ))
            put("notifyPrefs", NOTIFY.map { g ->
                mapOf(
                    "key" to g.key, "label" to g.label, "note" to g.note, "locked" to g.locked, "on" to (g.key !in user.notifyOff),
                    "types" to g.types.map { (key, label) -> mapOf("key" to key, "label" to label, "locked" to g.locked, "on" to (key !in user.notifyOff)) },
                )
            })
            if (settings.events) put("events", eventsPeek(user))
            put("home", layoutJson(user, "floor", homeDefault ?: FLOOR_HOME) + ("default" to (homeDefault ?: FLOOR_HOME)))
            putAll(housing.state(user))
            if (cleaningTeam.on) put("cleaning", cleaningTeam.peek(user))
            put("safety", safety.peek(user))
            @Suppress("UNCHECKED_CAST")
            if (safety.faultReports) put("faultReport", safety.faultReport(user, get("facilities") as List<Obj>))
        }
    }

    /** The themes on offer, the one [user] sees and whether it is their own pick. */
    private fun appearance(user: User?): Obj =
        mapOf("theme" to (user?.theme ?: themeDefault), "mine" to (user?.theme != null), "default" to themeDefault, "themes" to THEMES)

    /** The members as the floor home sums them up: how many, how many joined this week, their faces and today's birthdays. */
    private fun profiles(user: User): Obj {
        val today = today().format(MONTH_DAY)
        return mapOf(
            "count" to users.size,
            "weekly" to users.values.count { now() - it.joinedMs < 7 * DAY },
            "faces" to users.values.map { mapOf("id" to it.uid, "name" to it.name, "avatar" to avatar(it)) },
            "me" to mapOf("avatar" to avatar(user), "status" to status(user), "nickname" to user.nickname.ifEmpty { null }),
            "birthdays" to users.values.filter { it.birthday == today }.map { mapOf("id" to it.uid, "name" to it.name, "me" to (it == user)) },
        )
    }

    /** The members directory: everyone on the floor, with who [user] blocked and what each shares with [user]. */
    fun members(user: User): Obj = mapOf(
        "members" to users.values.map {
            mapOf(
                "id" to it.uid, "name" to it.name, "admin" to it.admin, "me" to (it == user), "blocked" to (it.uid in user.blocked),
                "avatar" to avatar(it),
                "floorStatus" to if (it.verified) "verified" else "pending", "room" to it.room,
            ) + shared(it, user)
        },
        "groups" to emptyList<Obj>(),
    )

    /** [user]'s own feedback, newest first, with the kinds they can choose. */
    fun feedbackOf(user: User): Obj = mapOf(
        "on" to true, "kinds" to FEEDBACK_KINDS, "max" to FEEDBACK_MAX,
        "mine" to feedback.filter { it.uid == user.uid }.reversed().map {
            mapOf(
                "id" to it.id, "kind" to it.kind, "kindName" to FEEDBACK_KINDS[it.kind], "text" to it.text, "at" to dayLabel(dayOf(it.atMs)),
                "status" to if (it.done || it.reply != null) "done" else "new", "reply" to it.reply, "repliedBy" to it.repliedBy, "page" to it.page,
            )
        },
    )

    /** The What's new feed, newest first, as [user] sees it: what came after their last visit is unread. */
    fun updatesOf(user: User): Obj = mapOf(
        "updates" to updates.reversed().map {
            mapOf(
                "id" to it.id, "kind" to it.kind, "kindLabel" to UPDATE_KINDS[it.kind], "title" to it.title, "body" to it.body,
                "version" to it.version, "link" to it.link, "at" to dayLabel(dayOf(it.atMs)), "unread" to (it.id > user.updatesSeen),
            )
        },
        "unread" to updates.count { it.id > user.updatesSeen }, "canPost" to user.admin,
        "kinds" to UPDATE_KINDS.map { (key, label) -> mapOf("key" to key, "label" to label) },
    )

    /** [user]'s avatar: their photo, their emoji on its colour, or their initial. */
    private fun avatar(user: User): Obj = when {
        user.photo != null -> mapOf("kind" to "photo", "url" to "/api/media/${user.photo}", "color" to user.avatarColor)
        user.avatarEmoji != null -> mapOf("kind" to "emoji", "emoji" to user.avatarEmoji, "color" to user.avatarColor)
        else -> mapOf("kind" to "initials", "text" to user.name.take(1).uppercase(), "color" to user.avatarColor)
    }

    /** [user]'s status while it lasts; one past its end is dropped. */
    private fun status(user: User): Obj? {
        val s = user.status ?: return null
        val until = (s["untilTs"] as? Number)?.toLong()
        val to = (s["to"] as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if ((until != null && now() / 1000 >= until) || (to != null && today() > to)) user.status = null
        return user.status
    }

    private fun tier(user: User, field: String) = user.privacy[field] ?: if (field.startsWith("c:")) "none" else "floor"

    /** The profile fields of [owner] that [viewer] may see under each field's tier; no viewer: what a neighbour sees. */
    private fun shared(owner: User, viewer: User?): Obj {
        val shown = { field: String -> tier(owner, field) == "floor" || tier(owner, field) == "admins" && viewer?.admin == true }
        return mapOf(
            "nickname" to owner.nickname.takeIf { it.isNotEmpty() && shown("nickname") },
            "bio" to owner.bio.takeIf { it.isNotEmpty() && shown("bio") },
            "study" to owner.study.takeIf { it.isNotEmpty() && shown("study") },
            "langs" to owner.langs.takeIf { shown("langs") }.orEmpty().map { k -> LANGS.first { it.first == k }.second },
            "interests" to owner.interests.takeIf { shown("interests") }.orEmpty(),
            "birthday" to owner.birthday?.takeIf { shown("birthday") }?.let { java.time.MonthDay.parse("--$it").format(BIRTHDAY) },
            "status" to status(owner)?.takeIf { shown("status") },
            "contacts" to PROFILE_CONTACTS.filter { (k, _) -> owner.contacts[k].orEmpty().isNotEmpty() && shown("c:$k") }.map { (k, label) ->
                val value = owner.contacts.getValue(k)
                val href = if (k == "phone") "tel:" + value.filter { it.isDigit() || it == '+' } else "https://instagram.com/" + value.removePrefix("@")
                mapOf("key" to k, "label" to label, "value" to value, "href" to href)
            },
        )
    }

    /** `GET /api/profile`: [user]'s own profile, who sees each field, the card a neighbour sees, and the editor's schema. */
    fun profile(user: User): Obj {
        val fields = PROFILE_FIELDS.map { it.first } + PROFILE_CONTACTS.map { "c:${it.first}" }
        return mapOf(
            "on" to true,
            "profile" to mapOf(
                "name" to user.name, "nickname" to user.nickname, "bio" to user.bio, "langs" to user.langs, "interests" to user.interests,
                "study" to user.study, "birthday" to user.birthday.orEmpty(), "birthdayShow" to user.birthdayShow,
                "avatar" to avatar(user), "status" to status(user), "contacts" to user.contacts,
            ),
            "privacy" to fields.associateWith { tier(user, it) },
            "preview" to mapOf("id" to user.uid, "name" to user.name, "avatar" to avatar(user), "me" to false) + shared(user, null),
            "schema" to mapOf(
                "fields" to PROFILE_FIELDS.map { (k, l) -> mapOf("key" to k, "label" to l) },
                "contacts" to PROFILE_CONTACTS.map { (k, l) -> mapOf("key" to k, "label" to l) },
                "langs" to LANGS.map { (k, l) -> mapOf("key" to k, "label" to l) },
                "colors" to COLORS,
                "statuses" to STATUSES,
                "vis" to TIERS.map { (k, l) -> mapOf("key" to k, "label" to l) },
                "max" to mapOf("nickname" to 24, "bio" to 200, "study" to 60, "interest" to 24, "contact" to 40),
                "interestsMax" to 8,
            ),
            "photos" to mapOf("allowed" to true, "maxBytes" to PHOTO_MAX),
        )
    }

    /** `POST /api/profile`: one of the privacy, avatar or tighten bodies, else the profile's fields. */
    private fun saveProfile(user: User, body: Obj): Obj {
        val privacy = body["privacy"] as? Map<*, *>
        val avatar = body["avatar"] as? Map<*, *>
        val fields = PROFILE_FIELDS.map { it.first } + PROFILE_CONTACTS.map { "c:${it.first}" }
        when {
            privacy != null -> {
                if (privacy.any { (k, v) -> k !in fields || TIERS.none { it.first == v } }) return failure("privacy", "That choice doesn't fit.")
                privacy.forEach { (k, v) -> user.privacy[k as String] = v as String }
                return ok("Saved. ${privacy.keys.joinToString { k -> PROFILE_FIELDS.firstOrNull { "$k" == it.first }?.second ?: "$k" }}: ${TIERS.first { it.first == privacy.values.first() }.second}.")
            }
            body["tighten"] == true -> {
                fields.filter { tier(user, it) != "none" }.forEach { user.privacy[it] = "admins" }
                return ok("Only admins see your profile now.")
            }
            avatar?.get("kind") == "none" -> {
                user.photo?.let { media.remove(it) }
                user.photo = null
                user.avatarEmoji = null
                return ok("Avatar reset.")
            }
            avatar?.get("kind") == "emoji" -> {
                val emoji = (avatar["emoji"] as? String)?.trim().orEmpty()
                if (emoji.isEmpty()) return failure("emoji", "Pick an emoji.")
                user.avatarEmoji = emoji
                (avatar["color"] as? String)?.takeIf { it in COLORS }?.let { user.avatarColor = it }
                user.photo?.let { media.remove(it) }
                user.photo = null
                return ok("Avatar saved.")
            }
        }
        val birthday = (body["birthday"] as? String).orEmpty()
        if (birthday.isNotEmpty() && runCatching { java.time.MonthDay.parse("--$birthday") }.isFailure) {
            return failure("birthday", "Pick a day and a month for your birthday, or neither.")
        }
        user.nickname = (body["nickname"] as? String).orEmpty().trim().take(24)
        user.bio = (body["bio"] as? String).orEmpty().trim().take(200)
        user.study = (body["study"] as? String).orEmpty().trim().take(60)
        user.langs = (body["langs"] as? List<*>).orEmpty().filterIsInstance<String>().filter { k -> LANGS.any { it.first == k } }
        user.interests = (body["interests"] as? List<*>).orEmpty().filterIsInstance<String>().map { it.trim() }.filter { it.isNotEmpty() }.take(8)
        user.contacts = (body["contacts"] as? Map<*, *>).orEmpty().mapNotNull { (k, v) ->
            (v as? String)?.trim()?.takeIf { it.isNotEmpty() && PROFILE_CONTACTS.any { c -> c.first == k } }?.let { k as String to it }
        }.toMap()
        user.birthday = birthday.ifEmpty { null }
        user.birthdayShow = body["birthdayShow"] != false
        user.birthYear = (body["birthYear"] as? Number)?.toInt()
        user.showAge = body["showAge"] == true
        return ok("Profile saved.")
    }

    /** `POST /api/profile/status`: a preset (with its dates or end) or a clear; the duty days an away status leaves uncovered. */
    private fun setStatus(user: User, body: Obj): Obj {
        if (body["clear"] == true) {
            user.status = null
            return ok("Status cleared.")
        }
        val preset = STATUSES.firstOrNull { it["key"] == body["kind"] } ?: return failure("kind", "Pick a status.")
        val text = (body["text"] as? String)?.trim().orEmpty()
        if (preset["custom"] == true && text.isEmpty()) return failure("text", "Write what you're up to.")
        val from = (body["from"] as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val to = (body["to"] as? String)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        if (preset["dates"] == true && (from == null || to == null || to < from)) return failure("dates", "Write the dates as YYYY-MM-DD, the first one first.")
        val label = if (preset["custom"] == true) text else preset["label"] as String
        user.status = buildMap {
            put("kind", preset["key"])
            put("emoji", if (preset["custom"] == true) (body["emoji"] as? String)?.trim()?.ifEmpty { null } ?: "💬" else preset["emoji"])
            put("label", label)
            if (preset["custom"] == true) put("text", text)
            if (from != null && to != null) {
                put("from", from.toString())
                put("to", to.toString())
                put("when", "${dayLabel(from)}–${dayLabel(to)}")
            }
            (body["until"] as? Number)?.toLong()?.let {
                put("untilTs", it)
                put("when", "until ${hm(it * 1000)}")
            }
        }
        val away = if (from != null && to != null) user.duties.filter { it in from..to } else emptyList()
        return mapOf("ok" to true, "message" to "Status set.", "duties" to away.map { mapOf("label" to dayLabel(it)) })
    }

    /** `POST /api/profile/photo`: a JPEG in Base64, kept as the member's avatar until they reset it. */
    private fun savePhoto(user: User, body: Obj): Obj {
        val bytes = runCatching { java.util.Base64.getDecoder().decode(body["data"] as String) }.getOrNull()
        if (bytes == null || bytes.isEmpty()) return failure("photo", "That picture couldn't be read.")
        if (bytes.size > PHOTO_MAX) return failure("big", "That picture is too big.")
        user.photo?.let { media.remove(it) }
        user.photo = UUID.randomUUID().toString().take(12).also { media[it] = bytes }
        return ok("Photo saved.")
    }

    /** The building page as [user] sees it: the building's announcements, its members and the user's layout. */
    fun buildingHome(user: User): Obj = mapOf(
        "title" to settings.title, "announcements" to announcements,
        "members" to mapOf("count" to users.size, "faces" to emptyList<Obj>()),
        "layout" to layoutJson(user, "building", BUILDING_HOME),
    )

    private fun layoutJson(user: User, home: String, default: List<String>): Obj {
        val own = layouts[user.uid to home]
        return mapOf("order" to (own?.order ?: default), "hidden" to own?.hidden.orEmpty(), "mine" to (own != null))
    }

    private fun board(user: User?, day: LocalDate, hide: Boolean): Obj = mapOf(
        "day" to day.toString(), "label" to dayLabel(day),
        "hours" to (settings.open until settings.close).map { h ->
            mapOf("h" to h, "label" to clock(h), "end" to clock(h + 1), "cells" to machines.map { m -> cell(m, day, h, user, hide) })
        },
    )

    private fun cell(m: Machine, day: LocalDate, h: Int, user: User?, hide: Boolean): Obj {
        val now = now()
        val start = at(day, h)
        val b = bookings.firstOrNull { it.machine == m.n && it.day == day && it.hour == h }
        val own = b != null && b.uid == user?.uid
        return buildMap {
            put("n", m.n)
            put("s", when {
                own -> "mine"
                b != null -> "booked"
                now >= start + HOUR -> "past"
                now >= start && m.load != null -> "busy"
                now >= start + rule("LATE_BOOKING") * MIN -> "past"
                else -> "free"
            })
            put("off", m.outOfOrder != null)
            if (b == null) return@buildMap
            if (own) put("id", b.id)
            if (!hide) put("name", name(b.uid))
            put("uid", b.uid)
            put("used", b.used)
            put("self", own)
            put("blocked", user != null && b.uid in user.blocked)
        }
    }

    private fun machineJson(m: Machine, user: User?, hide: Boolean): Obj {
        val now = now()
        val load = m.load
        val current = current(m)
        val next = bookings.filter { it.machine == m.n && start(it) > now && it.day == today() }.minByOrNull { start(it) }
        val myNext = bookings.filter { it.machine == m.n && it.uid == user?.uid && end(it) > now && it.day == today() }.minByOrNull { start(it) }
        return buildMap {
            put("n", m.n)
            put("name", m.name)
            put("short", m.name.split(' ').joinToString("") { it.take(1) })
            put("kind", m.kind)
            put("link", m.link)
            put("outOfOrder", m.outOfOrder)
            put("state", if (load != null) "busy" else if (current != null) "reserved" else "free")
            next?.let { put("next", mapOf("at" to hm(start(it)), "name" to name(it.uid).takeIf { !hide }, "mine" to (it.uid == user?.uid))) }
            myNext?.let { put("myBooking", mapOf("from" to hm(start(it)), "until" to hm(end(it)))) }
            val who = load?.uid ?: current?.uid ?: return@buildMap
            if (!hide) put("who", name(who))
            put("uid", who)
            put("blocked", user != null && who in user.blocked)
            if (load == null) {
                put("until", hm(end(current!!)))
                put("releaseAt", hm(releaseAt(current)))
                return@buildMap
            }
            val mine = load.uid == user?.uid
            put("mine", mine)
            put("since", hm(load.sinceMs))
            put("sinceTs", load.sinceMs / 1000.0)
            // Without a timer others see when a usual cycle would end; the owner sees no end.
            (load.endsMs ?: if (mine) null else load.sinceMs + cycle(m))?.let {
                put("ends", hm(it))
                put("endsTs", it / 1000.0)
            }
            put("unknown", load in marks)
            put("instruction", load.instruction)
            if (!mine) put("nudgeWait", nudgeWait(load))
            load.takeover?.let {
                put("takeover", mapOf("from" to name(it.before.uid).takeIf { !hide }, "until" to hm(it.untilMs), "untilTs" to it.untilMs / 1000.0))
            }
        }
    }

    private fun noteJson(n: Note): Obj =
        mapOf("id" to n.id, "title" to n.title, "body" to n.body, "kind" to n.kind, "ref" to n.ref, "path" to n.path)

    /** Notes not yet pushed to the phone; asking for them counts as pushing them. */
    fun unpushed(user: User): List<Obj> =
        notes.filter { it.uid == user.uid && !it.seen && !it.pushed }.onEach { it.pushed = true }.map(::noteJson)

    /** Minutes until a load's owner may be reminded: after its timer and the cooldown since the last reminder. */
    private fun nudgeWait(load: Load): Int {
        val allowed = maxOf(load.endsMs ?: 0L, load.nudgedMs + rule("NUDGE_COOLDOWN") * MIN)
        return ((allowed - now() + MIN - 1) / MIN).coerceAtLeast(0).toInt()
    }

    /** One laundry action; null when the path isn't one. */
    fun act(user: User, path: String, body: Obj): Obj? {
        val n = (body["machine"] as? Number)?.toInt()
        val m = machine(n)
        if (path in MACHINE_ACTIONS && m == null && (n != null || path != "/api/done")) return failure("machine", "There's no such machine.")
        return when (path) {
            "/api/checkin" -> checkin(user, m!!, body["takeover"] == true, (body["minutes"] as? Number)?.toInt() ?: 0)
            "/api/timer" -> timer(user, m!!, (body["minutes"] as? Number)?.toInt() ?: 0)
            "/api/instruction" -> {
                val load = m!!.load?.takeIf { it.uid == user.uid } ?: return NOT_YOURS
                load.instruction = (body["text"] as? String).orEmpty().trim().take(200).ifEmpty { null }
                ok(if (load.instruction == null) "Note removed." else "Note saved.")
            }
            "/api/done" -> {
                val mine = machines.filter { it.load?.uid == user.uid && (m == null || it == m) }
                if (mine.isEmpty()) return failure("none", "Nothing of yours is running.")
                mine.forEach { it.load = null }
                ok(if (mine.size == 1) "Done. ${mine[0].name} is free." else "Done. Your machines are free.")
            }
            "/api/empty" -> clear(user, m!!, moved = false)
            "/api/moved" -> clear(user, m!!, moved = true)
            "/api/nudge" -> {
                val load = m!!.load?.takeIf { it.uid != user.uid } ?: return failure("free", "Nobody else is using ${m.name}.")
                val wait = nudgeWait(load)
                if (wait > 0) return failure("wait", "You can remind them in $wait min.")
                load.nudgedMs = now()
                tell(load.uid, "Someone is waiting for ${m.name}", "Please pick up your laundry.", "nudge")
                ok("We reminded ${name(load.uid)}.")
            }
            "/api/walkin" -> {
                if (asks.none { it.kind == "walkin" && it.parties.firstOrNull() == user.uid && it.machine == m!!.n }) {
                    asks += Ask(
                        "w${next()}", "walkin", null, "${user.name} asks to use ${m!!.name} now", null, m.n,
                        listOf("approve" to "Let them", "decline" to "Say no"), listOf(user.uid),
                    )
                }
                ok("Asked. You'll get a notification.")
            }
            "/api/book" -> book(user, body["day"] as? String, (body["hour"] as? Number)?.toInt(), m)
            "/api/cancel" -> {
                val b = bookings.firstOrNull { it.id == (body["id"] as? Number)?.toInt() && it.uid == user.uid }
                    ?: return failure("missing", "That booking is gone.")
                bookings.remove(b)
                ok("Booking cancelled.")
            }
            "/api/ask" -> answer(user, body["id"] as? String, body["action"] as? String, body["why"] as? String)
            "/api/report" -> {
                val target = users[body["uid"] as? String] ?: return failure("missing", "We couldn't find that person.")
                val what = (body["kind"] as? String)?.takeIf { it in REPORTED } ?: "name"
                asks += Ask(
                    "r${next()}", "report", null, "${target.name}'s ${REPORTED.getValue(what)} was reported",
                    listOfNotNull(body["reason"] as? String, (body["why"] as? String)?.ifBlank { null }).joinToString(": "), n,
                    listOf("hide" to "Hide it", "dismiss" to "Leave it"), listOf(target.uid), what,
                )
                mapOf("ok" to true, "reported" to true, "message" to "Thanks. An admin will look at it.")
            }
            "/api/block" -> {
                val uid = (body["uid"] as? String)?.takeIf { it in users } ?: return failure("missing", "We couldn't find that person.")
                if (body["on"] == true) user.blocked += uid else user.blocked -= uid
                ok(if (body["on"] == true) "Blocked." else "Unblocked.")
            }
            "/api/name" -> {
                val name = (body["name"] as? String).orEmpty().trim()
                if (name.isEmpty()) return failure("name", "Write your name.")
                if (users.values.any { it != user && it.name.equals(name, ignoreCase = true) }) return failure("taken", "Someone here is already called $name.")
                user.name = name
                user.mustRename = false
                ok("Name saved.")
            }
            "/api/feedback" -> {
                val kind = (body["kind"] as? String)?.takeIf { it in FEEDBACK_KINDS } ?: return failure("kind", "Pick what it is about.")
                val text = (body["text"] as? String).orEmpty().trim()
                if (text.isEmpty()) return failure("text", "Write something first.")
                if (text.length > FEEDBACK_MAX) return failure("long", "Keep it under $FEEDBACK_MAX characters.")
                feedback += Feedback(next(), user.uid, kind, text, now(), body["page"] as? String)
                ok("Thanks! It went to the people who run the app.")
            }
            "/api/updates/seen" -> {
                user.updatesSeen = updates.maxOfOrNull { it.id } ?: 0
                mapOf("ok" to true)
            }
            "/api/profile/room" -> {
                val no = (body["room"] as? String).orEmpty().trim()
                if (!ROOM_NUMBER.matches(no)) return failure("room", "Write your room number, like 0912.")
                user.room = no
                if (settings.verifyRooms && !user.admin) user.verified = false
                ok("Room saved.")
            }
            "/api/birthday/wish" -> {
                val to = users[body["to"] as? String] ?: return failure("missing", "We couldn't find that person.")
                if (to.birthday != today().format(MONTH_DAY)) return failure("birthday", "It isn't ${to.name}'s birthday today.")
                tell(to.uid, "${user.name} wishes you a happy birthday", (body["wish"] as? String).orEmpty().trim(), "birthday", path = null)
                ok("Wish sent to ${to.name}.")
            }
            "/api/home/order" -> {
                val order = (body["order"] as? List<*>).orEmpty().filterIsInstance<String>()
                val home = body["home"] as? String ?: "floor"
                when {
                    body["everyone"] == true && !user.admin -> return failure("admin", "Only an admin can change everyone's page.")
                    body["everyone"] == true -> homeDefault = order
                    body["reset"] == true -> layouts.remove(user.uid to home)
                    else -> layouts[user.uid to home] = Layout(order, (body["hidden"] as? List<*>).orEmpty().filterIsInstance<String>())
                }
                ok(if (body["everyone"] == true) "Everyone's page starts in this order now." else "Page saved.")
            }
            "/api/profile" -> saveProfile(user, body)
            "/api/profile/status" -> setStatus(user, body)
            "/api/profile/photo" -> savePhoto(user, body)
            "/api/appearance" -> {
                val theme = body["theme"] as? String
                val name = THEMES.firstOrNull { it["id"] == theme }?.get("name")
                when {
                    theme != null && name == null -> return failure("theme", "There's no such theme.")
                    body["everyone"] != true -> user.theme = theme
                    !user.admin -> return failure("admin", "Only an admin can change everyone's theme.")
                    theme == null -> return failure("theme", "Pick a theme first.")
                    else -> themeDefault = theme
                }
                ok(if (body["everyone"] == true) "$name is everyone's default now." else if (theme == null) "You follow the floor's theme again." else "Theme saved.")
            }
            "/api/lang" -> {
                user.language = body["choice"] as? String
                mapOf("ok" to true)
            }
            "/api/notify-prefs" -> {
                val key = body["key"] as? String
                val group = NOTIFY.firstOrNull { g -> g.key == key || g.types.any { it.first == key } }
                    ?: return failure("key", "There's no such notification.")
                if (group.locked) return failure("locked", "${group.label} can't be turned off.")
                if (body["on"] == true) user.notifyOff -= key!! else user.notifyOff += key!!
                ok("Saved.")
            }
            "/api/email-prefs" -> {
                val key = body["key"] as? String
                when {
                    user.email == null -> return failure("email", "Add your e-mail address first.")
                    EMAILS.none { it.first == key } -> return failure("key", "There's no such e-mail.")
                    body["on"] == true -> user.emailOff -= key!!
                    else -> user.emailOff += key!!
                }
                ok("Saved.")
            }
            "/api/admin/claim" -> claimAdmin(user, body)
            "/api/seen" -> {
                val ids = (body["ids"] as? List<*>).orEmpty().mapNotNull { (it as? Number)?.toInt() }
                notes.filter { it.uid == user.uid && it.id in ids }.forEach { it.seen = true }
                mapOf("ok" to true)
            }
            else -> boardAct(user, path, body) ?: eventAct(user, path, body)
                ?: if (path.startsWith("/api/admin/")) admin(user, path, body) else null
        }
    }

    private fun checkin(user: User, m: Machine, takeover: Boolean, minutes: Int): Obj {
        val now = now()
        m.outOfOrder?.let { return failure("broken", "${m.name} is out of order: $it") }
        if (m.disputed != null) return failure("disputed", "An admin will decide who has ${m.name}. You'll get a notification.")
        val load = m.load
        if (load != null && load.uid != user.uid && !takeover) {
            return mapOf("ok" to false, "error" to "occupied", "who" to name(load.uid), "since" to hm(load.sinceMs))
        }
        if (load == null || load.uid != user.uid) {
            val granted = walkins[user.uid]?.first == m.n
            val booked = current(m)
            val own = bookings.firstOrNull { it.uid == user.uid && it.machine == m.n && now >= start(it) - rule("EARLY_CHECKIN") * MIN && now < end(it) }
            if (!granted && booked != null && booked.uid != user.uid) {
                return mapOf(
                    "ok" to false, "error" to "reservation", "message" to "${m.name} is booked by ${name(booked.uid)} until ${hm(end(booked))}.",
                    "canAsk" to true, "ask" to "booker", "who" to name(booked.uid),
                )
            }
            if (!granted && own == null && settings.reservationOnly) {
                return mapOf(
                    "ok" to false, "error" to "reservation", "message" to "The laundry room is reservation only right now.",
                    "canAsk" to true, "ask" to "admin",
                )
            }
            own?.used = true
            if (granted) walkins.remove(user.uid)
            val fresh = Load(user.uid, now, null)
            if (load != null) {
                val t = Takeover("t${next()}", load, now + CONTEST * MIN)
                fresh.takeover = t
                tell(load.uid, "${user.name} took over ${m.name}", "They found your laundry done. If it wasn't, say so within $CONTEST minutes.", "takeover", t.id)
            }
            m.load = fresh
            starts += m.n to now
        }
        val mine = m.load!!
        if (minutes > 0) {
            mine.endsMs = now + minutes.coerceAtMost(MAX_TIMER) * MIN
            mine.doneSent = false
        }
        val ends = mine.endsMs
        val clash = bookings.filter { it.machine == m.n && it.uid != user.uid && start(it) > now && start(it) < (ends ?: (now + cycle(m))) }
            .minByOrNull { start(it) }
        return buildMap {
            put("ok", true)
            put("message", if (ends != null) "${m.name} is yours. Done at ${hm(ends)}." else "${m.name} is yours.")
            clash?.let { put("warning", "${name(it.uid)} has booked ${m.name} at ${hm(start(it))}.") }
        }
    }

    private fun timer(user: User, m: Machine, minutes: Int): Obj {
        val load = m.load?.takeIf { it.uid == user.uid } ?: return NOT_YOURS
        if (minutes <= 0) {
            load.endsMs = null
            return ok("Timer off. Others can remind you right away.")
        }
        load.endsMs = now() + minutes.coerceAtMost(MAX_TIMER) * MIN
        load.doneSent = false
        return ok("Timer set. Done at ${hm(load.endsMs!!)}.")
    }

    /** Someone found another's load done ([moved]: and moved it out) or the machine empty. */
    private fun clear(user: User, m: Machine, moved: Boolean): Obj {
        val load = m.load ?: return failure("free", "${m.name} is already free.")
        val end = load.endsMs
        if (load.uid != user.uid && end != null && now() < end) {
            if (moved) return failure("running", "${name(load.uid)}'s timer runs until ${hm(end)}. Wait until it's done.")
            val ask = Ask(
                "d${next()}", "decide", null, "Is ${m.name} empty?",
                "${user.name} says it's empty, but ${name(load.uid)}'s timer runs until ${hm(end)}.", m.n,
                listOf("free" to "It's free", "keep" to "${name(load.uid)} keeps it"), listOf(user.uid, load.uid),
            )
            asks += ask
            m.disputed = ask.id
            return failure("disputed", "${name(load.uid)}'s timer is still running. An admin will decide. You'll get a notification.")
        }
        m.load = null
        if (load.uid != user.uid) {
            tell(load.uid, if (moved) "${user.name} moved your laundry out of ${m.name}" else "${m.name} was marked empty", "${m.name} is free now.", if (moved) "moved" else "empty")
        }
        return ok(if (moved) "Thanks. ${m.name} is yours to start." else "Thanks. ${m.name} is free.")
    }

    private fun book(user: User, dayKey: String?, hour: Int?, m: Machine?): Obj {
        val day = runCatching { LocalDate.parse(dayKey) }.getOrNull()
        val days = rule("BOOK_DAYS")
        return when {
            day == null || day < today() || day >= today().plusDays(days.toLong()) -> failure("day", "You can book up to $days days ahead.")
            hour == null || hour !in settings.open until settings.close ->
                failure("hour", "The laundry room is open ${clock(settings.open)}–${clock(settings.close)}.")
            m == null -> failure("machine", "There's no such machine.")
            m.outOfOrder != null -> failure("broken", "${m.name} is out of order.")
            now() >= at(day, hour) + rule("LATE_BOOKING") * MIN -> failure("past", "That time has passed.")
            bookings.any { it.machine == m.n && it.day == day && it.hour == hour } -> failure("taken", "That time is already booked.")
            upcoming(user).size >= rule("MAX_UPCOMING") ->
                failure("limit", "You can have ${rule("MAX_UPCOMING")} bookings ahead. Cancel one first.")
            else -> {
                bookings += Booking(next(), user.uid, m.n, day, hour)
                ok("Booked ${m.name}, ${dayLabel(day)} ${clock(hour)}–${clock(hour + 1)}.")
            }
        }
    }

    /** Answers an ask, or contests a takeover by its note's ref. */
    private fun answer(user: User, id: String?, action: String?, why: String?): Obj {
        val taken = machines.firstOrNull { it.load?.takeover?.id == id }
        val t = taken?.load?.takeover
        if (taken != null && t != null && t.before.uid == user.uid && action == "contest") {
            val taker = taken.load!!.uid
            val ask = Ask(
                "d${next()}", "decide", null, "Who has ${taken.name}?",
                listOfNotNull("${name(taker)} took it over, but ${user.name} says the laundry wasn't done.", why).joinToString(" "),
                taken.n, listOf("owner" to "Give it back to ${user.name}", "taker" to "${name(taker)} keeps it"),
                listOf(user.uid, taker), restore = t.before,
            )
            asks += ask
            taken.disputed = ask.id
            taken.load!!.takeover = null
            return ok("An admin will decide. You'll get a notification.")
        }
        val ask = asks.firstOrNull { it.id == id && (it.uid == user.uid || (it.uid == null && user.admin)) }
            ?: return failure("gone", "This request is gone.")
        val (key, label) = ask.actions.firstOrNull { it.first == action } ?: return failure("action", "That answer doesn't fit.")
        asks.remove(ask)
        val m = machine(ask.machine)
        when (ask.kind) {
            "walkin" -> if (key == "approve" && m != null) {
                walkins[ask.parties[0]] = m.n to at(today(), hourNow() + 1)
                tell(ask.parties[0], "You can use ${m.name} now", "An admin said yes.", "walkin")
            } else {
                tell(ask.parties[0], "You can't use ${m?.name} now", why ?: "An admin said no.", "walkin")
            }
            "decide" -> {
                m?.disputed = null
                if (key == "free") m?.load = null
                if (key == "owner") m?.load = ask.restore
                ask.parties.forEach { tell(it, "An admin decided about ${m?.name}", label, "decide") }
            }
            "reveal" -> posts.firstOrNull { "post:${it.id}" == ask.what }?.reveal?.let { r ->
                r.status = if (key == "agree") "agreed" else "declined"
                tell(r.by, if (key == "agree") "${user.name} wrote the post you asked about" else "The author chose to stay anonymous", r.why, "reveal", path = "/posts")
            }
            "report" -> if (key == "hide" || key == "mute") {
                val target = users[ask.parties[0]]
                if (ask.what == "name") target?.mustRename = true
                else if (ask.what == "note") machines.filter { it.load?.uid == target?.uid && (m == null || it == m) }.forEach { it.load?.instruction = null }
                else hideReported(user, ask.what, key == "mute")
            }
        }
        return ok("Done.")
    }

    // ---- The admin page -------------------------------------------------------

    /** Each load started: its machine and when, for the usage report. */
    val starts = mutableListOf<Pair<Int, Long>>()
    /** The labels an admin gave the machines, by number. */
    val labels = HashMap<Int, String>()
    /** The roles given to members, with the log of every change; a new grant's id comes from [next]. */
    val grants = mutableListOf<RoleGrant>()
    private val rolesLog = mutableListOf<Obj>()
    /** The set-up code that makes its user the Developer while there is none. */
    var developerCode = "welcome-dev"
    /** The code that makes a member the room's admin; five wrong codes lock it for 15 minutes. */
    var adminCode = "laundry-admin"
    private val claimFails = HashMap<String, MutableList<Long>>()

    /** `POST /api/admin/claim {code}`: [user] becomes an admin with the room's [adminCode]. */
    private fun claimAdmin(user: User, body: Obj): Obj {
        val fails = claimFails.getOrPut(user.uid) { mutableListOf() }.apply { removeAll { it < now() - 15 * MIN } }
        return when {
            fails.size >= 5 -> failure("locked", "Five wrong codes: try again in 15 minutes.")
            body["code"] != adminCode -> { fails += now(); failure("code", "That code isn't right.") }
            else -> { user.canActAsResident = true; ok("You're an admin now.") }
        }
    }

    /** [user]'s highest role: a grant, or the room admin's building admin; null: a resident. */
    private fun roleOf(user: User): String? =
        grants.filter { it.uid == user.uid }.maxByOrNull { ROLE_RANKS.getValue(it.role) }?.role ?: if (user.admin) "building" else null

    private fun rankOf(user: User) = roleOf(user)?.let { ROLE_RANKS.getValue(it) } ?: 0

    /** Where [role] can be given: the whole building, or one of its floors. */
    private fun scopesOf(role: String): List<Pair<String, String>> =
        if (role == "developer" || role == "building") listOf("building" to "The building")
        else listOf(settings.floor to settings.floorLabel) + settings.otherFloors

    /** `GET /api/admin/roles`: who holds which role, what [user] may give and where, and the log. */
    fun roles(user: User): Obj {
        val rank = rankOf(user)
        val canGrant = ROLE_RANKS.filterValues { it <= rank }.keys.toList()
        return mapOf(
            "rank" to rank, "rankName" to (roleOf(user) ?: "resident"),
            "grants" to grants.map { g ->
                mapOf(
                    "id" to g.id, "uid" to g.uid, "name" to name(g.uid), "role" to g.role, "roleName" to ROLE_NAMES[g.role],
                    "scope" to g.scope, "scopeName" to scopesOf(g.role).firstOrNull { it.first == g.scope }?.second, "at" to dayLabel(dayOf(g.atMs)),
                    "by" to g.by, "me" to (g.uid == user.uid), "canRevoke" to (ROLE_RANKS.getValue(g.role) <= rank),
                )
            },
            "canGrant" to canGrant,
            "scopes" to canGrant.associateWith { r -> scopesOf(r).map { listOf(it.first, it.second) } },
            "people" to users.values.map { mapOf("uid" to it.uid, "name" to it.name) },
            "canClaim" to grants.none { it.role == "developer" },
            "log" to rolesLog.reversed(),
        )
    }

    /** `POST /api/admin/roles`: claim Developer with the set-up code, give a role, or take one back. */
    private fun rolesAct(user: User, body: Obj): Obj {
        val rank = rankOf(user)
        val log = { action: String, detail: String -> rolesLog += mapOf("at" to dayLabel(today()) + " " + hm(now()), "by" to user.name, "action" to action, "detail" to detail) }
        when (body["action"]) {
            "claim" -> {
                if (grants.any { it.role == "developer" }) return failure("claimed", "There is a Developer already.")
                if (body["code"] != developerCode) return failure("code", "That code isn't right.")
                grants += RoleGrant(next(), user.uid, "developer", "building", now(), user.name)
                log("claimed", "Developer")
                return ok("You're the Developer now.")
            }
            "grant" -> {
                val role = (body["role"] as? String)?.takeIf { it in ROLE_RANKS } ?: return failure("role", "There's no such role.")
                if (ROLE_RANKS.getValue(role) > rank) return failure("rank", "You can only give roles up to your own.")
                val who = users[body["userId"]] ?: return failure("missing", "We couldn't find that person.")
                val scope = (body["scopeId"] as? String)?.ifEmpty { null } ?: scopesOf(role)[0].first
                if (scopesOf(role).none { it.first == scope }) return failure("scope", "That role can't be given there.")
                if (grants.any { it.uid == who.uid && it.role == role && it.scope == scope }) return failure("held", "${who.name} has that role already.")
                grants += RoleGrant(next(), who.uid, role, scope, now(), user.name)
                log("granted", "${who.name}: ${ROLE_NAMES[role]}")
                return ok("${who.name} is ${ROLE_NAMES[role]} now.")
            }
            "revoke" -> {
                val g = grants.firstOrNull { it.id == (body["id"] as? Number)?.toInt() } ?: return failure("missing", "That role is gone.")
                if (ROLE_RANKS.getValue(g.role) > rank) return failure("rank", "You can only take back roles up to your own.")
                if (g.role == "developer" && grants.count { it.role == "developer" } == 1) return failure("last", "The last Developer can't be removed.")
                grants.remove(g)
                log("revoked", "${name(g.uid)}: ${ROLE_NAMES[g.role]}")
                return ok("Role taken back.")
            }
        }
        return failure("action", "That isn't something to do with roles.")
    }

    /** Members an admin made guests: the floor they may visit and the facility they may use, until when. */
    val guests = HashMap<String, Obj>()
    /** Loads an admin marked, with the tag the mark carries (null: none). */
    private val marks = HashMap<Load, String?>()

    /** `GET /api/admin/overview`: the machines, the upcoming bookings and the members, as an admin sees them. */
    fun adminOverview(user: User): Obj = mapOf(
        "machines" to machines.map { m ->
            buildMap {
                put("n", m.n)
                put("name", m.name)
                put("outOfOrder", m.outOfOrder)
                put("label", labels[m.n])
                val load = m.load ?: return@buildMap
                put("who", name(load.uid))
                put("uid", load.uid)
                put("since", hm(load.sinceMs))
                load.endsMs?.let { put("ends", hm(it)) }
                put("unknown", load in marks)
                put("instruction", load.instruction)
                put("byAdmin", load in marks)
                put("tag", marks[load])
            }
        },
        "bookings" to bookings.filter { end(it) > now() }.sortedBy { start(it) }.map { b ->
            mapOf(
                "id" to b.id, "machine" to machine(b.machine)?.name, "name" to name(b.uid), "day" to dayLabel(b.day),
                "from" to hm(start(b)), "until" to hm(end(b)), "used" to b.used,
            )
        },
        "users" to users.values.map { u ->
            mapOf(
                "id" to u.uid, "name" to u.name, "me" to (u == user), "admin" to u.admin, "room" to u.room,
                "floorStatus" to if (u.uid in guests) "guest" else if (u.verified) "verified" else "pending",
                "passkeys" to u.passkeys.size, "upcoming" to upcoming(u).size,
                "access" to listOfNotNull(guests[u.uid]?.takeIf { it["facility"] != null }?.let { g ->
                    mapOf("facility" to settings.title, "until" to (g["untilMs"] as? Long)?.let { dayLabel(dayOf(it)) })
                }),
                "avatar" to avatar(u),
            )
        },
        "announcements" to mapOf(
            "active" to announcements.filter { phase(it) == "active" }.map(::annJson),
            "scheduled" to announcements.filter { phase(it) == "scheduled" }.map(::annJson),
            "expired" to announcements.filter { phase(it) == "expired" }.map(::annJson),
            "max" to ANNOUNCE_MAX,
        ),
        "announcement" to (announcements.lastOrNull { phase(it) == "active" }?.get("text") ?: ""),
        "canNotifyAnnounce" to true, "announceMax" to 300,
        "settings" to mapOf(
            "fields" to SETTINGS.map { f ->
                mapOf(
                    "key" to f.key, "group" to f.group, "label" to f.label, "type" to f.type, "min" to f.min, "max" to f.max,
                    "value" to f.get(settings).toString(), "changed" to (f.get(settings) != f.get(Settings())),
                )
            },
            "json" to GsonBuilder().setPrettyPrinting().create().toJson(SETTINGS.associate { it.key to it.get(settings) }),
        ),
        "room" to mapOf(
            "status" to if (settings.reservationOnly) "reservation" else "open", "now" to hm(now()), "walkin" to emptyList<String>(),
            "statuses" to ROOM_STATUSES.map { (value, label) -> mapOf("value" to value, "label" to label) }, "modes" to emptyList<Obj>(),
        ),
        "facilities" to facilitiesOverview(),
        "canMarkInUse" to true, "canAssignUser" to true, "canTagMarks" to true,
        "markTags" to MARK_TAGS.map { (key, label) -> mapOf("key" to key, "label" to label) },
        "forceMinutes" to 60, "maxMarkMinutes" to MAX_TIMER,
    )

    /** `GET /api/admin/usage`: the loads started in the last [days] days, by day and by machine. */
    fun usage(days: Int): Obj {
        val from = today().minusDays(days - 1L)
        val recent = starts.filter { dayOf(it.second) >= from }
        val list = (0 until days).map { from.plusDays(it.toLong()) }.reversed().map { day ->
            val n = recent.count { dayOf(it.second) == day }
            mapOf("day" to day.toString(), "label" to dayLabel(day), "recorded" to true, "total" to n, "text" to "$n loads")
        }
        return mapOf(
            "days" to days, "since" to dayLabel(from),
            "totals" to mapOf("loads" to recent.size, "bookings" to bookings.count { it.day >= from && it.day <= today() }, "used" to bookings.count { it.used }),
            "list" to list,
            "machines" to machines.map { m -> mapOf("n" to m.n, "name" to m.name, "kind" to m.kind, "loads" to recent.count { it.first == m.n }) },
        )
    }

    /** `GET /api/admin/feedback`: every member's feedback, newest first, and how many are still open. */
    fun adminFeedback(): Obj = mapOf(
        "list" to feedback.reversed().map {
            mapOf(
                "id" to it.id, "kind" to it.kind, "kindName" to FEEDBACK_KINDS[it.kind], "text" to it.text, "at" to dayLabel(dayOf(it.atMs)),
                "status" to if (it.done) "done" else "new", "reply" to it.reply, "repliedBy" to it.repliedBy, "name" to name(it.uid), "page" to it.page,
            )
        },
        "open" to feedback.count { !it.done },
    )

    /** The admins' actions under `/api/admin/`; null when the path isn't one. */
    private fun admin(user: User, path: String, body: Obj): Obj? {
        if (!user.admin) return failure("admin", "Only admins can do that.")
        val m = machine((body["machine"] as? Number)?.toInt())
        if (path in ADMIN_MACHINE && m == null) return failure("machine", "There's no such machine.")
        return when (path) {
            "/api/admin/machine" -> {
                val note = body["outOfOrder"] as? String
                if (note != null && note.isBlank()) return failure("note", "Write what's wrong with ${m!!.name}.")
                m!!.outOfOrder = note?.trim()
                m.outOfOrderMs = if (note == null) null else m.outOfOrderMs ?: now()
                ok(if (note == null) "${m.name} is back in service." else "${m.name} is out of order.")
            }
            "/api/admin/label" -> {
                val load = m!!.load
                when {
                    // A mark changed: to a member, or to a tag.
                    "uid" in body || "tag" in body -> {
                        if (load == null || load !in marks) return failure("mark", "${m.name} has no mark to change.")
                        val who = (body["uid"] as? String)?.let { users[it] ?: return failure("missing", "We couldn't find that person.") }
                        val fresh = Load(who?.uid ?: load.uid, load.sinceMs, load.endsMs)
                        marks.remove(load)
                        marks[fresh] = (body["tag"] as? String)?.trim()?.ifEmpty { null }
                        m.load = fresh
                        ok("Mark changed.")
                    }
                    else -> {
                        val label = (body["name"] as? String).orEmpty().trim()
                        if (label.isEmpty()) labels.remove(m.n) else labels[m.n] = label
                        ok(if (label.isEmpty()) "Label removed." else "${m.name} is labelled $label.")
                    }
                }
            }
            "/api/admin/occupy" -> {
                m!!.outOfOrder?.let { return failure("broken", "${m.name} is out of order.") }
                if (m.load != null) return failure("busy", "${name(m.load!!.uid)} is using ${m.name}.")
                val tag = (body["tag"] as? String)?.trim()?.ifEmpty { null }
                val name = (body["name"] as? String)?.trim()
                val who = when {
                    body["uid"] != null -> users[body["uid"]] ?: return failure("missing", "We couldn't find that person.")
                    name != null -> users.values.firstOrNull { it.name.equals(name, ignoreCase = true) }
                        ?: return failure("name", "Nobody here is called $name.")
                    tag != null -> user
                    else -> return failure("name", "Say who is using ${m.name}.")
                }
                val minutes = ((body["minutes"] as? Number)?.toInt() ?: 60).coerceIn(1, MAX_TIMER)
                val load = Load(who.uid, now(), now() + minutes * MIN)
                m.load = load
                marks[load] = tag
                ok("${m.name} is marked in use by ${who.name}.")
            }
            "/api/admin/announce" -> {
                val text = (body["text"] as? String).orEmpty().trim()
                if (text.isEmpty()) announcements.clear() else announce(text)
                ok(if (text.isEmpty()) "Announcement removed." else "Announcement posted.")
            }
            "/api/admin/announcements" -> announcementAct(user, body)
            "/api/admin/members/floor", "/api/admin/users" -> {
                val picked = (body["uids"] as? List<*>).orEmpty().map { users[it] ?: return failure("missing", "We couldn't find that person.") }
                if (picked.isEmpty()) return failure("uids", "Pick someone first.")
                when (body["action"]) {
                    "verify" -> picked.forEach {
                        it.verified = true
                        tell(it.uid, "You're confirmed on ${settings.floorLabel}", "The floor's posts, events and members are open to you.", "floor", path = "/")
                    }
                    "guest" -> {
                        val floor = (body["floor"] as? String)?.trim()
                        if (floor != null && floor != settings.floor && settings.otherFloors.none { it.first == floor }) return failure("floor", "There's no floor $floor.")
                        val facility = body["facility"] as? String
                        if (facility != null && facility != "${settings.floor}LARM") return failure("facility", "There's no such facility.")
                        val until = (body["until"] as? Number)?.toLong()?.let { now() + it * DAY }
                        picked.forEach { guests[it.uid] = mapOf("floor" to floor, "facility" to facility, "untilMs" to until) }
                    }
                    "room" -> {
                        val no = (body["room"] as? String).orEmpty().trim()
                        if (!ROOM_NUMBER.matches(no)) return failure("room", "Write a room number, like 0912.")
                        picked.forEach { it.room = no }
                    }
                    else -> return failure("action", "That isn't something to do with members.")
                }
                ok("Saved.")
            }
            "/api/admin/settings" -> {
                val set: Map<*, *> = when {
                    body["reset"] == true -> SETTINGS.associate { it.key to it.get(Settings()) }
                    body["json"] != null -> runCatching { Gson().fromJson(body["json"] as String, Map::class.java) }.getOrNull()
                        ?: return failure("json", "That isn't valid JSON.")
                    else -> body["set"] as? Map<*, *> ?: return failure("set", "Change something first.")
                }
                // Every value is checked before any is kept.
                val values = set.map { (key, raw) ->
                    val f = SETTINGS.firstOrNull { it.key == key } ?: return failure("key", "There's no setting $key.")
                    f to when (f.type) {
                        "bool" -> raw as? Boolean ?: return failure("value", "${f.label} is on or off.")
                        "int" -> (raw as? Number)?.toDouble()?.takeIf { it % 1 == 0.0 }?.toInt() ?: (raw as? String)?.trim()?.toIntOrNull()
                            ?: return failure("value", "${f.label} takes a whole number.")
                        else -> (raw as? String)?.trim()?.ifEmpty { null } ?: return failure("value", "${f.label} can't be empty.")
                    }
                }
                values.forEach { (f, v) ->
                    if (v is Int && (v < f.min!! || v > f.max!!)) return failure("range", "${f.label} goes from ${f.min} to ${f.max}.")
                }
                values.forEach { (f, v) -> f.set(settings, v) }
                ok(if (body["reset"] == true) "Settings reset." else "Settings saved.")
            }
            "/api/admin/room" -> {
                val status = (body["status"] as? String)?.takeIf { it in ROOM_STATUSES } ?: return failure("status", "Pick who may use the room.")
                settings.reservationOnly = status == "reservation"
                ok(ROOM_STATUSES.getValue(status) + ".")
            }
            "/api/admin/roles" -> rolesAct(user, body)
            "/api/admin/facilities" -> facilityAct(body)
            "/api/admin/cancel" -> {
                val b = bookings.firstOrNull { it.id == (body["id"] as? Number)?.toInt() } ?: return failure("missing", "That booking is gone.")
                bookings.remove(b)
                tell(b.uid, "Your booking was cancelled", "An admin cancelled your ${machine(b.machine)?.name} booking at ${hm(start(b))}.", "booking")
                ok("Booking cancelled.")
            }
            "/api/admin/feedback" -> {
                val f = feedback.firstOrNull { it.id == (body["id"] as? Number)?.toInt() } ?: return failure("missing", "That feedback is gone.")
                when (body["action"]) {
                    "done" -> f.done = true
                    "open" -> f.done = false
                    "reply" -> {
                        val text = (body["text"] as? String).orEmpty().trim()
                        if (text.isEmpty()) return failure("text", "Write a reply first.")
                        f.reply = text
                        f.repliedBy = user.name
                        f.done = true
                        tell(f.uid, "${user.name} replied to your feedback", text, "feedback", path = "/feedback")
                    }
                    else -> return failure("action", "That isn't something feedback can do.")
                }
                ok("Saved.")
            }
            "/api/admin/updates" -> when (body["action"]) {
                "post" -> {
                    val title = (body["title"] as? String).orEmpty().trim()
                    if (title.isEmpty()) return failure("title", "Give the update a title.")
                    val kind = (body["kind"] as? String)?.takeIf { it in UPDATE_KINDS } ?: "other"
                    val text = { key: String -> (body[key] as? String)?.trim()?.ifEmpty { null } }
                    val update = postUpdate(kind, title, text("body"), text("version"), text("link"))
                    if (body["notify"] == true) users.values.filter { it != user }.forEach { tell(it.uid, title, update.body ?: "", "update", path = "/updates") }
                    ok("Posted.")
                }
                "remove" -> if (updates.removeIf { it.id == (body["id"] as? Number)?.toInt() }) ok("Removed.") else failure("missing", "That update is gone.")
                else -> failure("action", "That isn't something updates can do.")
            }
            else -> null
        }
    }

    /** A setting the admin page edits: where it is shown, its type and range, and how it reads and changes [Settings]. */
    private class Setting(
        val key: String, val group: String, val label: String, val type: String, val min: Int?, val max: Int?,
        val get: (Settings) -> Any, val set: (Settings, Any) -> Unit,
    )

    /** An announcement's phase on the room's clock: waiting for its start, past its end, or showing. */
    private fun phase(a: Obj): String = when {
        (a["startsMs"] as? Long)?.let { now() < it } == true -> "scheduled"
        (a["untilMs"] as? Long)?.let { now() >= it } == true -> "expired"
        else -> "active"
    }

    /** An announcement as the app reads it, with its phase and without the room's own clock fields. */
    private fun annJson(a: Obj): Obj = a.filterKeys { !it.endsWith("Ms") } + ("phase" to phase(a))

    /** `/api/admin/announcements`: post, edit, pin, move or remove an announcement. */
    private fun announcementAct(user: User, body: Obj): Obj {
        val id = (body["id"] as? Number)?.toInt()
        val i = announcements.indexOfFirst { it["id"] == id }
        val action = body["action"] as? String
        if (action != "post" && i < 0) return failure("missing", "That announcement is gone.")
        when (action) {
            "post", "edit" -> {
                val text = (body["text"] as? String).orEmpty().trim()
                if (text.isEmpty()) return failure("text", "Write the announcement first.")
                if (action == "post" && announcements.count { phase(it) != "expired" } >= ANNOUNCE_MAX) {
                    return failure("full", "There are $ANNOUNCE_MAX announcements already. Remove one first.")
                }
                val untilMs = when (val e = body["expires"]) {
                    is Number -> now() + e.toLong() * DAY
                    is String -> e.takeIf { it.isNotEmpty() }?.let { at(LocalDate.parse(it).plusDays(1), 0) }
                    else -> null
                }
                val starts = (body["starts"] as? String).orEmpty()
                val startsMs = starts.takeIf { it.isNotEmpty() }?.let { java.time.LocalDateTime.parse(it).atZone(zone).toInstant().toEpochMilli() }
                val a = mapOf(
                    "id" to (id ?: next()), "text" to text, "pinned" to (body["pinned"] == true),
                    "tag" to (body["tag"] as? String)?.ifEmpty { null }, "posted" to dayLabel(today()), "by" to user.name,
                    "until" to untilMs?.let { dayLabel(dayOf(it)) }, "untilDay" to (body["expires"] as? String)?.ifEmpty { null },
                    "startsLocal" to starts.ifEmpty { null }, "starts" to startsMs?.let { dayLabel(dayOf(it)) + " " + hm(it) },
                    "guests" to body["guests"], "startsMs" to startsMs, "untilMs" to untilMs,
                )
                if (i < 0) announcements += a else announcements[i] = a
                if (body["notify"] == true) users.values.filter { it != user }.forEach { tell(it.uid, "Announcement", text, "announcement", path = "/") }
                return ok(if (action == "edit") "Saved." else if (startsMs != null) "Scheduled." else "Posted.")
            }
            "pin" -> announcements[i] = announcements[i] + ("pinned" to (announcements[i]["pinned"] != true))
            "reorder" -> {
                val j = if (body["dir"] == "up") i - 1 else i + 1
                if (j !in announcements.indices) return failure("move", "It can't move further.")
                announcements[i] = announcements[j].also { announcements[j] = announcements[i] }
            }
            "remove" -> announcements.removeAt(i)
            else -> return failure("action", "That isn't something an announcement can do.")
        }
        return ok("Saved.")
    }

    /** A demo action: another scenario, or the clock skipped ahead. */
    fun demoAct(user: User, body: Obj): Obj {
        (body["skip"] as? Number)?.toInt()?.takeIf { it > 0 }?.let {
            offsetMs += it * MIN
            tick()
            return ok("Skipped $it minutes.")
        }
        val key = body["scenario"] as? String
        val title = SCENARIOS.firstOrNull { it.first == key }?.second ?: return failure("scenario", "There's no such scenario.")
        seedDemo(key!!)
        return ok("$title.")
    }

    /** Sets a demo room up for [key]; its account is the one the demo signs in as. */
    fun seedDemo(key: String): User {
        if (users.isEmpty()) {
            addUser("You", UUID.randomUUID().toString(), null, null)
            addUser("Alex", UUID.randomUUID().toString(), null, null)
            addUser("Sam", UUID.randomUUID().toString(), null, null)
        }
        val (you, alex, sam) = users.values.toList()
        scenario = key
        offsetMs = 0
        machines.forEach { it.load = null; it.disputed = null }
        bookings.clear()
        asks.clear()
        val now = now()
        when (key) {
            "busy" -> {
                machines[0].load = Load(alex.uid, now - 25 * MIN, now + 20 * MIN)
                machines[2].load = Load(sam.uid, now - 70 * MIN, now - 10 * MIN).apply { doneSent = true }
                if (hourNow() + 2 < settings.close) bookings += Booking(next(), alex.uid, 2, today(), hourNow() + 2)
            }
            "mine" -> machines[0].load = Load(you.uid, now - 40 * MIN, now + 5 * MIN)
        }
        return you
    }

    // ---- Life hacks and the laundry tips ----

    /** The life hacks the admins wrote (on the web page), oldest first. */
    val hacks = mutableListOf<Hack>()
    /** The laundry tips and tools by machine kind, as the app's tip sets read them, and the version of the whole. */
    val tips: MutableMap<String, Obj> = linkedMapOf("washer" to WASHER_TIPS, "dryer" to DRYER_TIPS)
    var tipsVersion = 1

    fun addHack(category: String, title: String, text: String?, facility: String? = null, icon: String? = null, tool: Obj? = null): Hack =
        Hack(next(), category, facility, icon, title, text, tool).also { hacks += it }

    /** The room's facilities by id: only this laundry room. */
    private fun facilityName(id: String?) = settings.title.takeIf { id == "${settings.floor}LARM" }
    private fun hacksAt(facility: String) = hacks.filter { it.facility.equals(facility, ignoreCase = true) }

    /** The hack of the day: the hacks take turns, one a day. */
    private fun hackOfToday() = hacks.getOrNull(today().toEpochDay().mod(hacks.size.coerceAtLeast(1)))

    private fun hackJson(h: Hack): Obj = mapOf(
        "id" to h.id, "category" to h.category, "facility" to h.facility, "facilityName" to facilityName(h.facility),
        "icon" to h.icon, "title" to h.title, "text" to h.text, "tool" to h.tool,
    )

    /** Every hack, with the categories and facilities that have any and how many each has. */
    fun hacksList(): Obj = mapOf(
        "categories" to HACK_CATEGORIES.map { (key, label, icon) -> mapOf("key" to key, "label" to label, "icon" to icon, "count" to hacks.count { it.category == key }) },
        "facilities" to hacks.mapNotNull { it.facility?.uppercase() }.distinct().map { id ->
            mapOf("id" to id, "name" to (facilityName(id) ?: id), "type" to id.drop(4), "count" to hacksAt(id).size)
        },
        "hacks" to hacks.map(::hackJson),
    )

    /** The floor home's peek: how many, today's hack, the newest few. */
    private fun hacksPeek(): Obj {
        val today = hackOfToday()
        return mapOf(
            "count" to hacks.size,
            "today" to today?.let { mapOf("id" to it.id, "icon" to it.icon, "title" to it.title, "text" to it.text) },
            "list" to hacks.reversed().take(6).map {
                mapOf("id" to it.id, "icon" to it.icon, "title" to it.title, "category" to it.category, "facility" to it.facility, "today" to (it == today))
            },
        )
    }

    /** The tips for the kinds of machine this room has. */
    fun tipsDoc(): Obj = mapOf("version" to tipsVersion, "kinds" to tips.filterKeys { kind -> machines.any { it.kind == kind } })
    // ---- The floor's board and events ----------------------------------------------------------

    /** The board's posts, oldest first, and the events on the floor's calendar. */
    val posts = mutableListOf<Post>()
    val events = mutableListOf<FloorEvent>()
    /** The authors of anonymous posts each member chose to hide, by the member's uid. */
    val hidden = HashMap<String, MutableSet<String>>()
    /** The safety reveals admins made: who, of what, why. */
    val safetyLog = mutableListOf<Obj>()

    private fun stamp(ms: Long) = "${dayLabel(dayOf(ms))} ${hm(ms)}"
    /** Who can see a post or an event: the floor, the building when it has other floors, and Housing when it has staff. */
    private fun tiers() = listOfNotNull("floor", "building".takeIf { settings.otherFloors.isNotEmpty() }, "housing".takeIf { housing.staff.isNotEmpty() })
    private fun muted(user: User) = hidden.getOrPut(user.uid) { mutableSetOf() }

    /** Whether [user] sees what [uid] wrote: not when they blocked a named author or hid an anonymous one. */
    private fun sees(user: User, uid: String, anon: Boolean) = if (anon) uid !in muted(user) else uid !in user.blocked

    /** `GET /api/board`: the posts [user] sees, newest first, with their replies. */
    fun boardOf(user: User): Obj = mapOf(
        "on" to settings.messageBoard, "anon" to settings.boardAnon, "max" to POST_MAX, "perDay" to POSTS_A_DAY,
        "isAdmin" to user.admin, "muted" to muted(user).size, "replies" to true, "replyMax" to REPLY_MAX,
        "posts" to posts.filter { sees(user, it.uid, it.anon) && (it.hiddenBy == null || it.uid == user.uid) }.reversed().map { p ->
            mapOf(
                "id" to p.id, "text" to p.text, "anon" to p.anon, "name" to if (p.anon) null else name(p.uid), "at" to stamp(p.atMs),
                "mine" to (p.uid == user.uid), "uid" to if (p.anon) null else p.uid,
                "reveal" to p.reveal?.takeIf { it.by == user.uid }?.let {
                    mapOf("status" to it.status, "asked" to it.why, "name" to if (it.status == "agreed") name(p.uid) else null)
                },
                "comments" to p.replies.filter { sees(user, it.uid, it.anon) && (it.hiddenBy == null || it.uid == user.uid) }.map { r ->
                    mapOf(
                        "id" to r.id, "text" to r.text, "anon" to r.anon, "name" to if (r.anon) null else name(r.uid), "at" to stamp(r.atMs),
                        "mine" to (r.uid == user.uid), "uid" to if (r.anon) null else r.uid, "op" to (!r.anon && !p.anon && r.uid == p.uid),
                    )
                },
                "visibility" to p.visibility, "visibilityLog" to p.log,
            )
        },
    )

    private fun post(id: Any?) = posts.firstOrNull { it.id == (id as? Number)?.toInt() }
    private fun reply(id: Any?) = posts.firstNotNullOfOrNull { p -> p.replies.firstOrNull { it.id == (id as? Number)?.toInt() }?.let { p to it } }

    /** What a member wrote, checked: not blank and at most [max] characters. */
    private fun written(body: Obj, max: Int): Pair<String?, Obj?> {
        val text = (body["text"] as? String).orEmpty().trim()
        return when {
            text.isEmpty() -> null to failure("text", "Write something first.")
            text.length > max -> null to failure("long", "Keep it under $max characters.")
            else -> text to null
        }
    }

    /** A report of what [uid] wrote, for the admins to decide. */
    private fun reported(what: String, uid: String, body: Obj, item: String = "board"): Obj {
        asks += Ask(
            "r${next()}", "report", null, "$what was reported",
            listOfNotNull(body["reason"] as? String, (body["why"] as? String)?.ifBlank { null }).joinToString(": "), null,
            (if (item == "board") emptyList() else MODERATE) + ("dismiss" to "Leave it"), listOf(uid), item,
        )
        return mapOf("ok" to true, "reported" to true, "message" to "Thanks. An admin will look at it.")
    }

    /** The board's actions, the admins' ones on it and a change of who sees a post or an event; null for other paths. */
    private fun boardAct(user: User, path: String, body: Obj): Obj? = when (path) {
        "/api/board" -> {
            val (text, refusal) = written(body, POST_MAX)
            val to = (body["visibility"] as? String) ?: "floor"
            val today = posts.count { it.uid == user.uid && dayOf(it.atMs) == today() }
            when {
                !settings.messageBoard -> failure("off", "The board is off.")
                text == null -> refusal
                paused(user) -> PAUSED
                to !in tiers() -> failure("visibility", "That choice doesn't fit.")
                today >= POSTS_A_DAY -> failure("limit", "You can post $POSTS_A_DAY times a day.")
                else -> {
                    posts += Post(next(), user.uid, text, body["anon"] == true && settings.boardAnon, now(), to)
                    ok("Posted.")
                }
            }
        }
        "/api/board/delete" -> post(body["id"])?.takeIf { it.uid == user.uid }?.let { posts.remove(it); ok("Post deleted.") }
            ?: failure("notyours", "That isn't your post.")
        "/api/board/report" -> post(body["id"])?.let { it.reporters += user.uid; reported("A post", it.uid, body, "post:${it.id}") }
            ?: failure("missing", "That post is gone.")
        "/api/board/mute" -> if (body["clear"] == true) {
            muted(user).clear()
            ok("You see every post again.")
        } else post(body["id"])?.takeIf { it.anon && it.uid != user.uid }?.let { muted(user) += it.uid; ok("Hidden.") }
            ?: failure("missing", "That post is gone.")
        "/api/board/reply" -> {
            val p = post(body["post"])?.takeIf { sees(user, it.uid, it.anon) }
            val (text, refusal) = written(body, REPLY_MAX)
            when {
                p == null -> failure("missing", "That post is gone.")
                text == null -> refusal
                paused(user) -> PAUSED
                else -> {
                    p.replies += PostReply(next(), user.uid, text, body["anon"] == true && settings.boardAnon, now())
                    if (p.uid != user.uid) tell(p.uid, "New reply to your post", text, "reply", path = "/posts/${p.id}")
                    ok("Replied.")
                }
            }
        }
        "/api/board/reply/delete" -> reply(body["id"])?.takeIf { it.second.uid == user.uid }?.let { (p, r) -> p.replies.remove(r); ok("Reply deleted.") }
            ?: failure("notyours", "That isn't your reply.")
        "/api/board/reply/report" -> reply(body["id"])?.second?.let { it.reporters += user.uid; reported("A reply", it.uid, body, "comment:${it.id}") }
            ?: failure("missing", "That reply is gone.")
        "/api/board/reply/mute" -> reply(body["id"])?.second?.takeIf { it.anon && it.uid != user.uid }?.let { muted(user) += it.uid; ok("Hidden.") }
            ?: failure("missing", "That reply is gone.")
        "/api/visibility" -> {
            val item = body["item"] as? String ?: ""
            val id = item.substringAfter(':').toIntOrNull()
            val to = body["to"] as? String
            val p = posts.firstOrNull { item == "post:${it.id}" }
            val e = events.firstOrNull { item == "event:${it.id}" && !it.cancelled }
            val owner = p?.uid ?: e?.uid
            val from = p?.visibility ?: e?.visibility
            when {
                id == null || owner == null -> failure("missing", "That's gone.")
                owner != user.uid && !user.admin -> failure("notyours", "Only its author or an admin can change that.")
                to == null || to !in tiers() -> failure("visibility", "That choice doesn't fit.")
                else -> {
                    val change = mapOf("from" to from, "to" to to, "by" to user.name, "at" to stamp(now()), "notified" to (body["notify"] == true))
                    p?.apply { visibility = to; log += change }
                    e?.apply { visibility = to; log += change }
                    ok("Saved. Who can see it: $to.")
                }
            }
        }
        "/api/admin/board" -> {
            val reply = if (body["kind"] == "reply") reply(body["id"]) else null
            val p = post(body["id"])
            when {
                !user.admin -> failure("admin", "Only an admin can do that.")
                body["action"] == "remove" && reply != null -> {
                    reply.first.replies.remove(reply.second)
                    tell(reply.second.uid, "An admin removed your reply", reply.second.text, "moderated", path = "/posts")
                    ok("Reply removed.")
                }
                p == null || body["kind"] == "reply" -> failure("missing", "That post is gone.")
                body["action"] == "remove" -> {
                    posts.remove(p)
                    tell(p.uid, "An admin removed your post", p.text, "moderated", path = "/posts")
                    ok("Post removed.")
                }
                body["action"] == "reveal" && p.anon && p.reveal?.status != "pending" -> {
                    val why = (body["why"] as? String).orEmpty().trim()
                    p.reveal = Reveal(user.uid, why)
                    asks += Ask(
                        "v${next()}", "reveal", p.uid, "An admin asks who wrote your post", why, null,
                        listOf("agree" to "Tell them", "decline" to "Stay anonymous"), listOf(p.uid), "post:${p.id}",
                    )
                    ok("Asked. The author decides.")
                }
                else -> failure("reveal", "You can't ask about this post.")
            }
        }
        "/api/admin/safety-reveal" -> {
            val why = (body["why"] as? String).orEmpty().trim()
            val uid = if (body["kind"] == "reply") reply(body["id"])?.second?.uid else post(body["id"])?.uid
            when {
                !user.admin -> failure("admin", "Only an admin can do that.")
                uid == null -> failure("missing", "That's gone.")
                why.length < SAFETY_WHY -> failure("why", "Write why, in at least a sentence.")
                else -> {
                    safetyLog += mapOf("by" to user.uid, "kind" to body["kind"], "id" to body["id"], "author" to uid, "why" to why)
                    ok("Written by ${name(uid)}. This is recorded in the activity log.")
                }
            }
        }
        "/api/admin/moderation" -> moderationAct(user, body)
        else -> null
    }

    // ---- The floor's facilities: the laundry room and those admins added ----

    /** A facility of the floor: this laundry room, or one an admin added, which shows as Coming soon. */
    class Place(val id: String, val type: String, var name: String, val building: Boolean)
    /** Where a facility's fault reports are mailed: the address, who reads it, whether on each report. */
    class Route(val id: Int, val facility: String, val email: String, val name: String, val notify: Boolean)

    /** Who may use a facility: a floor or a member, shown by [whoName], until a day (null: for good). */
    class Grant(val id: Int, val facility: String, val whoName: String, val until: String?)

    val added = mutableListOf<Place>()
    val routes = mutableListOf<Route>()
    val facilityGrants = mutableListOf<Grant>()

    /** The laundry room (named as the room) and the facilities admins added. */
    private fun places() = listOf(Place("${settings.floor}LARM", "LARM", settings.title, false)) + added

    /** The admin page's facilities: each with its fault report link, the routed addresses, the types one can add. */
    private fun facilitiesOverview(): Obj = mapOf(
        "floorLabel" to settings.floorLabel,
        "list" to places().map {
            mapOf("id" to it.id, "type" to it.type, "name" to it.name, "faultUrl" to safety.facilityLinks[it.id], "building" to it.building, "ready" to (it.id == places()[0].id))
        },
        "access" to routes.map { mapOf("id" to it.id, "facility" to it.facility, "whoName" to it.email, "note" to it.name.ifEmpty { null }) } +
            facilityGrants.map { mapOf("id" to it.id, "facility" to it.facility, "whoName" to it.whoName, "until" to it.until) },
        "types" to FACILITY_TYPES.map { (key, name) -> mapOf("key" to key, "name" to name) },
    )

    /**
     * `POST /api/admin/facilities`: add or rename a facility, set its fault report link, route its reports to an address,
     * give a floor or a member access to it, or revoke an address or an access by id.
     */
    private fun facilityAct(body: Obj): Obj {
        val place = places().firstOrNull { it.id == body["facility"] }
        val name = (body["name"] as? String).orEmpty().trim()
        return when (body["action"]) {
            "add" -> {
                val type = body["type"] as? String
                when {
                    FACILITY_TYPES.none { it.first == type } -> failure("type", "Pick a type.")
                    name.isEmpty() -> failure("name", "Give it a name.")
                    else -> {
                        added += Place("${settings.floor}$type${next()}", type!!, name, body["building"] == true)
                        ok("$name added. It shows under Facilities as Coming soon.")
                    }
                }
            }
            "rename" -> when {
                place == null -> failure("missing", "There's no such facility.")
                name.isEmpty() -> failure("name", "Give it a name.")
                else -> {
                    if (place.id == places()[0].id) settings.title = name else place.name = name
                    ok("Renamed.")
                }
            }
            "fault" -> if (place == null) failure("missing", "There's no such facility.") else safety.facilityLink(place.id, body["url"] as? String)
            "access" -> {
                val email = (body["email"] as? String).orEmpty().trim()
                when {
                    place == null -> failure("missing", "There's no such facility.")
                    !EMAIL.matches(email) -> failure("email", "That isn't an e-mail address.")
                    else -> {
                        routes += Route(next(), place.id, email, name, body["notify"] == true)
                        ok("Fault reports for ${place.name} go to $email.")
                    }
                }
            }
            "give" -> {
                val floor = body["floor"] as? String
                val member = users[body["who"] as? String]
                val until = body["until"] as? String
                when {
                    place == null -> failure("missing", "There's no such facility.")
                    floor == null && member == null -> failure("who", "Pick a floor or a member.")
                    floor != null && !FLOOR_CODE.matches(floor) -> failure("floor", "A floor code has four digits.")
                    until != null && runCatching { LocalDate.parse(until) }.isFailure -> failure("until", "Write the day as YYYY-MM-DD.")
                    else -> {
                        val who = member?.name ?: "Floor $floor"
                        facilityGrants += Grant(next(), place.id, who, until)
                        ok("$who may use ${place.name}.")
                    }
                }
            }
            "revoke" -> {
                val id = (body["id"] as? Number)?.toInt()
                if (routes.removeIf { it.id == id } || facilityGrants.removeIf { it.id == id }) ok("Revoked.") else failure("missing", "That's already gone.")
            }
            else -> failure("action", "That doesn't fit.")
        }
    }

    // ---- Moderation: hidden posts and replies, paused posting, the decisions ----

    /** Who may not post until when, by uid. */
    val paused = HashMap<String, Long>()
    /** The admins' decisions, oldest first. */
    val decisions = mutableListOf<Obj>()

    private fun paused(user: User) = (paused[user.uid] ?: 0L) > now()

    private fun decided(by: User, action: String, item: String, uid: String, text: String?, note: String? = null) {
        decisions += mapOf("id" to next(), "at" to stamp(now()), "by" to by.name, "action" to action, "item" to item, "who" to name(uid), "text" to text, "note" to note)
    }

    /** The post or reply [kind] ("post" or "comment") [id] names: its post, the reply, its author, text and reporters. */
    private fun item(kind: Any?, id: Any?): Item? = when (kind) {
        "post" -> post(id)?.let { Item(it, null, it.uid, it.text, it.reporters) }
        "comment" -> reply(id)?.let { (p, r) -> Item(p, r, r.uid, r.text, r.reporters) }
        else -> null
    }

    private class Item(val post: Post, val reply: PostReply?, val uid: String, val text: String, val reporters: Set<String>) {
        var hiddenBy: String?
            get() = reply?.hiddenBy ?: post.hiddenBy.takeIf { reply == null }
            set(v) { if (reply != null) reply.hiddenBy = v else post.hiddenBy = v }
        val kind get() = if (reply == null) "post" else "comment"
    }

    /** An admin's "Hide it" on a reported post or reply ([what] is "kind:id"); [mute] also pauses its author's posting for a day. */
    private fun hideReported(admin: User, what: String?, mute: Boolean) {
        val it = item(what?.substringBefore(':'), what?.substringAfter(':')?.toIntOrNull()) ?: return
        it.hiddenBy = "admin"
        decided(admin, "hide", it.kind, it.uid, it.text)
        tell(it.uid, "An admin hid your ${if (it.reply == null) "post" else "reply"}", it.text, "moderated", path = "/posts")
        if (mute) {
            paused[it.uid] = now() + DAY
            decided(admin, "mute", it.kind, it.uid, null, "a day")
            tell(it.uid, "Your posting is paused for a day", "An admin decided after a report.", "moderated", path = "/posts")
        }
    }

    /** `GET /api/admin/moderation`: what is hidden, who is paused, and the last 50 decisions, newest first. */
    fun moderation(): Obj {
        val all = posts.flatMap { p -> listOf(Item(p, null, p.uid, p.text, p.reporters)) + p.replies.map { Item(p, it, it.uid, it.text, it.reporters) } }
        return mapOf(
            "hidden" to all.filter { it.hiddenBy != null }.map {
                mapOf("kind" to it.kind, "id" to (it.reply?.id ?: it.post.id), "text" to it.text, "who" to name(it.uid),
                    "at" to stamp(it.reply?.atMs ?: it.post.atMs), "reports" to it.reporters.size)
            },
            "mutes" to paused.filterValues { it > now() }.map { (uid, until) -> mapOf("subject" to uid, "who" to name(uid), "until" to stamp(until)) },
            "log" to decisions.takeLast(50).reversed(),
        )
    }

    /** `POST /api/admin/moderation`: put a hidden item back, remove it, or end a posting pause. */
    private fun moderationAct(user: User, body: Obj): Obj {
        if (!user.admin) return failure("admin", "Only an admin can do that.")
        if (body["action"] == "unmute") {
            val uid = body["subject"] as? String
            if (uid == null || paused.remove(uid).let { it == null || it <= now() }) return failure("missing", "That pause has ended.")
            decided(user, "unmute", "post", uid, null)
            tell(uid, "You can post again", "An admin ended the pause.", "moderated", path = "/posts")
            return ok("The pause is over.")
        }
        val it = item(body["kind"], body["id"])?.takeIf { it.hiddenBy != null } ?: return failure("missing", "That isn't hidden any more.")
        return when (body["action"]) {
            "restore" -> {
                it.hiddenBy = null
                decided(user, "restore", it.kind, it.uid, it.text)
                it.reporters.forEach { uid -> tell(uid, "Something you reported is back", "An admin looked at it and put it back.", "moderated", path = "/posts") }
                ok("It's back.")
            }
            "remove" -> {
                if (it.reply != null) it.post.replies.remove(it.reply) else posts.remove(it.post)
                decided(user, "remove", it.kind, it.uid, it.text)
                tell(it.uid, "An admin removed your ${if (it.reply == null) "post" else "reply"}", it.text, "moderated", path = "/posts")
                ok("Removed.")
            }
            else -> failure("action", "That doesn't fit.")
        }
    }

    private fun event(id: Any?) = events.firstOrNull { it.id == (id as? Number)?.toInt() && !it.cancelled }
    private fun startOf(e: FloorEvent) = e.date.atStartOfDay(zone).plusSeconds(LocalTime.parse(e.time).toSecondOfDay().toLong()).toInstant().toEpochMilli()
    /** An event is over at its end, or two hours after its start when it has none. */
    private fun overAt(e: FloorEvent) =
        if (e.end.isEmpty()) startOf(e) + 2 * HOUR else e.date.atStartOfDay(zone).plusSeconds(LocalTime.parse(e.end).toSecondOfDay().toLong()).toInstant().toEpochMilli()
    private fun whenOf(e: FloorEvent) = "${dayLabel(e.date)} ${e.time}" + if (e.end.isEmpty()) "" else "–${e.end}"
    /** The events [user] sees: live ones, or the author's own waiting for an admin, an admin sees all. */
    private fun seen(user: User) = events.filter { !it.cancelled && (it.status == null || it.uid == user.uid || user.admin) && it.uid !in user.blocked }
        .sortedBy { startOf(it) }
    private fun coverJson(e: FloorEvent): Obj? = when {
        e.cover != null -> mapOf("image" to mapOf("url" to "/api/media/${e.cover}", "w" to 800, "h" to 1000), "palette" to e.palette.ifEmpty { null })
        e.palette.isNotEmpty() -> mapOf("palette" to e.palette, "colors" to PALETTES[e.palette])
        else -> null
    }

    /** `GET /api/events`: the upcoming events as [user] sees them, or the ones that are over ([past]). */
    fun eventsOf(user: User, past: Boolean): Obj = mapOf(
        "on" to settings.events, "canAdd" to settings.events, "who" to if (settings.approveEvents) "approve" else "anyone", "isAdmin" to user.admin,
        "muted" to false, "max" to mapOf("title" to 60, "place" to 60, "details" to 500, "capacity" to 999), "palettes" to PALETTES,
        "events" to seen(user).filter { (now() >= overAt(it)) == past }.map { e ->
            mapOf(
                "id" to e.id, "title" to e.title, "emoji" to e.emoji, "place" to e.place.ifEmpty { null }, "details" to e.details.ifEmpty { null },
                "when" to whenOf(e), "kind" to e.kind, "url" to e.url.ifEmpty { null }, "capacity" to e.capacity, "organizer" to name(e.uid),
                "mine" to (e.uid == user.uid), "canEdit" to (e.uid == user.uid || user.admin), "started" to (now() >= startOf(e)), "uid" to e.uid,
                "status" to e.status, "going" to e.going.size, "waitlist" to e.waitlist.size,
                "me" to when (user.uid) { in e.going -> "going"; in e.waitlist -> "waitlist"; else -> null },
                "myPlace" to (e.waitlist.indexOf(user.uid) + 1).takeIf { it > 0 }, "people" to e.going.map(::name),
                "edit" to mapOf(
                    "title" to e.title, "emoji" to e.emoji, "place" to e.place, "details" to e.details, "kind" to e.kind, "url" to e.url,
                    "capacity" to e.capacity, "date" to e.date.toString(), "time" to e.time, "end" to e.end, "cover" to e.cover, "palette" to e.palette,
                ),
                "visibility" to e.visibility, "visibilityLog" to e.log, "cover" to coverJson(e), "day" to e.date.toString(), "past" to past,
            )
        },
    )

    /** What the floor opened to Housing, for the staff home: its posts and its upcoming events seen by Housing. */
    fun openedToHousing(): Obj = mapOf(
        "posts" to posts.filter { it.visibility == "housing" && it.hiddenBy == null }.map { p ->
            mapOf("id" to p.id, "text" to p.text, "by" to if (p.anon) null else name(p.uid), "at" to stamp(p.atMs), "floor" to settings.floorLabel)
        },
        "events" to events.filter { it.visibility == "housing" && !it.cancelled && it.status == null && now() < overAt(it) }.map { e ->
            mapOf("id" to e.id, "title" to e.title, "emoji" to e.emoji, "when" to whenOf(e), "place" to e.place.ifEmpty { null }, "floor" to settings.floorLabel)
        },
    )

    /** The floor home's events card. The app reads a poster's id and emoji under a blank key. */
    private fun eventsPeek(user: User): Obj {
        val coming = seen(user).filter { now() < overAt(it) && it.status == null }
        return mapOf(
            "count" to coming.size, "canAdd" to true,
            "next" to coming.firstOrNull()?.let { mapOf("id" to it.id, "title" to it.title, "emoji" to it.emoji, "when" to whenOf(it), "place" to it.place.ifEmpty { null }) },
            "list" to coming.map {
                mapOf(
                    "" to it.id, "title" to it.title, "when" to whenOf(it), "place" to it.place.ifEmpty { null }, "kind" to it.kind,
                    "going" to it.going.size, "capacity" to it.capacity, "day" to it.date.toString(), "cover" to coverJson(it),
                )
            },
        )
    }

    /** The events' actions and the picture upload; null for other paths. */
    private fun eventAct(user: User, path: String, body: Obj): Obj? = when (path) {
        "/api/events" -> saveEvent(user, body)
        "/api/events/cancel" -> {
            val e = event(body["id"])
            when {
                e == null -> failure("missing", "That event is over or was cancelled.")
                e.uid != user.uid && !user.admin -> failure("notyours", "Only its organizer or an admin can cancel it.")
                else -> {
                    e.cancelled = true
                    (e.going + e.waitlist).filter { it != user.uid }.forEach { tell(it, "${e.title} was cancelled", whenOf(e), "event", path = "/events") }
                    if (e.uid != user.uid) tell(e.uid, "An admin cancelled ${e.title}", whenOf(e), "event", path = "/events")
                    ok("Event cancelled.")
                }
            }
        }
        "/api/events/signup" -> {
            val e = event(body["id"])
            when {
                e == null -> failure("missing", "That event is over or was cancelled.")
                e.kind != "signup" -> failure("kind", "This event has no sign-up.")
                body["on"] == true && now() >= startOf(e) -> failure("started", "It has already started.")
                body["on"] == true && (user.uid in e.going || user.uid in e.waitlist) -> ok("You're already on the list.")
                body["on"] == true && e.capacity?.let { e.going.size >= it } == true -> {
                    e.waitlist += user.uid
                    ok("It's full. You're #${e.waitlist.size} on the waiting list.")
                }
                body["on"] == true -> {
                    e.going += user.uid
                    ok("You're going.")
                }
                e.waitlist.remove(user.uid) -> ok("You left the waiting list.")
                e.going.remove(user.uid) -> {
                    e.waitlist.removeFirstOrNull()?.let {
                        e.going += it
                        tell(it, "You got a place at ${e.title}", whenOf(e), "eventsignup", path = "/events/${e.id}")
                    }
                    ok("You're off the list.")
                }
                else -> failure("none", "You weren't on the list.")
            }
        }
        "/api/events/report" -> event(body["id"])?.let { reported("The event ${it.title}", it.uid, body) } ?: failure("missing", "That event is over or was cancelled.")
        "/api/media" -> {
            val bytes = runCatching { java.util.Base64.getDecoder().decode(body["data"] as String) }.getOrNull()
            when {
                bytes == null || bytes.isEmpty() -> failure("photo", "That picture couldn't be read.")
                bytes.size > MEDIA_MAX -> failure("big", "That picture is too big.")
                else -> {
                    val id = UUID.randomUUID().toString().take(12).also { media[it] = bytes }
                    mapOf("ok" to true, "id" to id, "url" to "/api/media/$id")
                }
            }
        }
        else -> null
    }

    /** `POST /api/events`: a new event, or the organizer's (or an admin's) change of one, checked field by field. */
    private fun saveEvent(user: User, body: Obj): Obj {
        val old = body["id"]?.let { event(it) ?: return failure("missing", "That event is over or was cancelled.") }
        if (old != null && old.uid != user.uid && !user.admin) return failure("notyours", "Only its organizer or an admin can change it.")
        val text = { k: String -> (body[k] as? String).orEmpty().trim() }
        val date = runCatching { LocalDate.parse(text("date")) }.getOrNull()
        val time = text("time").takeIf { CLOCK.matches(it) }
        val end = text("end")
        val kind = text("kind")
        val capacity = (body["capacity"] as? Number)?.toInt()
        val cover = (body["cover"] as? String)?.ifEmpty { null }
        val palette = text("palette")
        val to = (body["visibility"] as? String) ?: old?.visibility ?: "floor"
        when {
            !settings.events -> return failure("off", "The event board is off.")
            text("title").isEmpty() -> return failure("title", "Give it a title.")
            date == null || time == null -> return failure("date", "Pick a day and a time.")
            end.isNotEmpty() && (!CLOCK.matches(end) || end <= time) -> return failure("end", "It has to end after it starts.")
            date.atStartOfDay(zone).plusSeconds(LocalTime.parse(time).toSecondOfDay().toLong()).toInstant().toEpochMilli() <= now() ->
                return failure("past", "Pick a time that hasn't passed.")
            kind !in listOf("info", "signup", "link") -> return failure("kind", "Pick what happens when people tap it.")
            kind == "link" && !text("url").startsWith("https://") -> return failure("url", "Write a link that starts with https://.")
            capacity != null && capacity !in 0..999 -> return failure("capacity", "Places go up to 999.")
            cover != null && cover !in media -> return failure("cover", "That picture is gone. Add it again.")
            palette.isNotEmpty() && palette !in PALETTES -> return failure("palette", "That colour doesn't fit.")
            to !in tiers() -> return failure("visibility", "That choice doesn't fit.")
        }
        val e = old ?: FloorEvent(next(), user.uid).also {
            it.visibility = to
            if (settings.approveEvents && !user.admin) it.status = "pending"
            events += it
        }
        e.title = text("title").take(60)
        e.emoji = text("emoji").ifEmpty { "📅" }
        e.place = text("place").take(60)
        e.details = text("details").take(500)
        e.kind = kind
        e.url = if (kind == "link") text("url") else ""
        e.capacity = if (kind == "signup") capacity else null
        e.date = date!!
        e.time = time!!
        e.end = end
        e.cover = cover
        e.palette = palette
        return ok(if (old != null) "Event saved." else if (e.status == "pending") "Thanks. An admin looks at it first." else "Event added.")
    }

    companion object {
        const val VERSION = "2026.12"
        private const val POST_MAX = 500
        private const val REPLY_MAX = 300
        private const val POSTS_A_DAY = 5
        /** How long a safety reveal's reason has to be, at the least. */
        private const val SAFETY_WHY = 20
        private const val MEDIA_MAX = 2 * 1024 * 1024
        private val CLOCK = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
        /** The poster colours on offer, as the app's covers know them. */
        private val PALETTES = mapOf(
            "sunset" to listOf("#FF8A5B", "#E9446A"), "ocean" to listOf("#3BA0F2", "#4157D8"), "mint" to listOf("#3CCB9A", "#1E8F7A"),
            "grape" to listOf("#A06CF0", "#6A3FD1"), "lemon" to listOf("#F9D648", "#F29E2E"), "berry" to listOf("#F06292", "#B23A8C"),
            "forest" to listOf("#7CC46A", "#3C8D4C"), "dusk" to listOf("#5B6EE1", "#2E2A6B"), "autumn" to listOf("#F2994A", "#B6522B"),
            "snow" to listOf("#9EC9F0", "#5F7FB8"),
        )
        const val MAX_TIMER = 180
        const val CONTEST = 2
        const val MIN = 60_000L
        const val HOUR = 60 * MIN
        const val DAY = 24 * HOUR
        val ROOM_NUMBER = Regex("^0?\\d{3}$")
        private val FLOOR_CODE = Regex("\\d{4}")
        private val HM = DateTimeFormatter.ofPattern("HH:mm")
        val MONTH_DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("MM-dd")
        private val BIRTHDAY = DateTimeFormatter.ofPattern("d MMMM", Locale.ENGLISH)
        /** The home pages' cards in their built-in order. */
        private val FLOOR_HOME = listOf("laundry", "members", "cleaning", "posts", "events", "hacks")
        private val BUILDING_HOME = listOf("housing", "tools", "announcements", "events", "posts", "incidents", "members")
        private val SCENARIOS = listOf("busy" to "A busy evening", "mine" to "Your wash is almost done", "quiet" to "An empty room")
        private val MACHINE_ACTIONS = setOf(
            "/api/checkin", "/api/timer", "/api/instruction", "/api/done", "/api/empty", "/api/moved", "/api/nudge", "/api/walkin",
        )
        /** The admin actions on one machine, and the tags an admin's mark can carry. */
        private val ADMIN_MACHINE = setOf("/api/admin/machine", "/api/admin/label", "/api/admin/occupy")
        private const val ANNOUNCE_MAX = 20
        private val SETTINGS = listOf(
            Setting("title", "General", "Room name", "text", null, null, { it.title }, { s, v -> s.title = v as String }),
            Setting("observers", "General", "Let people look without logging in", "bool", null, null, { it.observers }, { s, v -> s.observers = v as Boolean }),
            Setting("verifyRooms", "Members", "Confirm each member's room", "bool", null, null, { it.verifyRooms }, { s, v -> s.verifyRooms = v as Boolean }),
            Setting("open", "Hours", "Opens at", "int", 0, 23, { it.open }, { s, v -> s.open = v as Int }),
            Setting("close", "Hours", "Closes at", "int", 1, 24, { it.close }, { s, v -> s.close = v as Int }),
            Setting("BOOK_DAYS", "Booking", "Days ahead to book", "int", 1, 14, { it.rules.getValue("BOOK_DAYS") }, { s, v -> s.rules["BOOK_DAYS"] = v as Int }),
            Setting("MAX_UPCOMING", "Booking", "Bookings per member", "int", 1, 10, { it.rules.getValue("MAX_UPCOMING") }, { s, v -> s.rules["MAX_UPCOMING"] = v as Int }),
        )
        private val ROOM_STATUSES = mapOf("open" to "Open to everyone", "reservation" to "Reservation only")
        /** The roles, lowest first, with their ranks and names. */
        private val ROLE_RANKS = linkedMapOf("lead" to 1, "floor" to 2, "building" to 3, "developer" to 4)
        private val ROLE_NAMES = mapOf("lead" to "Lead", "floor" to "Floor admin", "building" to "Building admin", "developer" to "Developer")
        private val MARK_TAGS = listOf("repair" to "Being repaired", "cleaning" to "Being cleaned")
        /** What a report can be about, and how the admins' ask names it. */
        /** The facilities an admin can add: type key, name. */
        private val FACILITY_TYPES = listOf("LARM" to "Laundry room", "KITH" to "Kitchen", "GYMR" to "Gym", "STDY" to "Study room", "BIKE" to "Bike room")
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        /** What an admin can decide on a reported post or reply, besides leaving it. */
        private val MODERATE = listOf("hide" to "Hide it", "mute" to "Hide it and pause their posting for a day")
        private val PAUSED = failure("paused", "An admin paused your posting for now.")
        private val REPORTED = mapOf("note" to "machine note", "name" to "name", "avatar" to "photo", "profile" to "profile")
        private val FEEDBACK_KINDS = mapOf("idea" to "Idea", "bug" to "Something's wrong", "other" to "Something else")
        private const val FEEDBACK_MAX = 1000
        private val UPDATE_KINDS = mapOf("version" to "🚀 New version", "feature" to "✨ New feature", "other" to "📣 News")
        /** Who may see a profile field. */
        val TIERS = listOf("floor" to "People on this floor", "admins" to "Only admins", "none" to "Nobody")
        private val PROFILE_FIELDS = listOf(
            "nickname" to "Nickname", "bio" to "About you", "study" to "What you study", "langs" to "Languages",
            "interests" to "Interests", "birthday" to "Birthday", "status" to "Status",
        )
        private val PROFILE_CONTACTS = listOf("phone" to "Phone", "instagram" to "Instagram")
        private val LANGS = listOf("en" to "English", "sv" to "Svenska", "es" to "Español")
        private val COLORS = listOf("#5b8def", "#e8845c", "#4caf7d", "#b36bd6")
        private val STATUSES: List<Obj> = listOf(
            mapOf("key" to "home", "emoji" to "🏠", "label" to "At home"),
            mapOf("key" to "busy", "emoji" to "📚", "label" to "Studying"),
            mapOf("key" to "away", "emoji" to "🧳", "label" to "Away", "dates" to true, "note" to "Your neighbours see when you're back."),
            mapOf("key" to "custom", "emoji" to "💬", "label" to "Something else", "custom" to true),
        )
        private const val PHOTO_MAX = 307_200
        private val NOT_YOURS = failure("notyours", "That isn't your machine.")
        private val THEMES: List<Obj> = listOf(
            mapOf(
                "id" to "classic", "name" to "Classic",
                "light" to mapOf("bg" to "#f4f6fa", "ink" to "#1b1f27", "accent" to "#2f6fed", "glass" to "#ffffff"),
                "dark" to mapOf("bg" to "#10131a", "ink" to "#e8ecf3", "accent" to "#7fa8ff", "glass" to "#1c212b"),
            ),
            mapOf(
                "id" to "forest", "name" to "Forest", "emoji" to "🌲", "about" to "Calm greens.",
                "light" to mapOf("bg" to "#eef5ee", "ink" to "#1c2a1e", "accent" to "#2e7d4f", "glass" to "#ffffff"),
                "dark" to mapOf("bg" to "#0f1a12", "ink" to "#e3efe5", "accent" to "#6cc38c", "glass" to "#1a271d"),
            ),
        )
        /** The notification groups and their kinds; a locked group can't be turned off. */
        private val NOTIFY = listOf(
            NotifyGroup("laundry", "Laundry", "Your machines and your bookings.", false, listOf("done" to "Laundry done", "nudge" to "Reminders from others")),
            NotifyGroup("floor", "Floor", null, false, listOf("posts" to "New posts", "events" to "New events")),
            NotifyGroup("safety", "Safety", "Emergencies always come through.", true, emptyList()),
        )
        /** The e-mails a member can get. */
        private val EMAILS = listOf("digest" to "Weekly digest", "bookings" to "Booking confirmations")

        private fun ok(message: String): Obj = mapOf("ok" to true, "message" to message)

        /** The hack categories: key, label and icon. */
        private val HACK_CATEGORIES = listOf(
            Triple("laundry", "Laundry", "🧺"), Triple("kitchen", "Kitchen", "🍳"), Triple("cleaning", "Cleaning", "🧽"), Triple("other", "Other", "💡"),
        )
        private val FABRICS = mapOf(
            "type" to "fabrics", "title" to "Fabrics",
            "items" to listOf(
                mapOf("icon" to "👕", "label" to "Cotton", "verdict" to "good", "text" to "Up to 60°, any cycle."),
                mapOf("icon" to "🧶", "label" to "Wool", "verdict" to "warn", "text" to "Wool cycle at 30°, no spin."),
                mapOf("icon" to "👙", "label" to "Silk", "verdict" to "bad", "text" to "Hand wash it instead."),
            ),
        )
        private val WASHER_TIPS: Obj = mapOf(
            "title" to "Washer tips", "intro" to "Dose, fabrics and care labels.",
            "tools" to listOf(
                mapOf(
                    "type" to "dose", "title" to "How much detergent?", "capacityKg" to 7, "maxItems" to 40, "defaultItems" to 12,
                    "mixes" to listOf(
                        mapOf("key" to "light", "icon" to "👕", "label" to "T-shirts", "kg" to 0.2),
                        mapOf("key" to "mixed", "icon" to "👖", "label" to "Mixed", "kg" to 0.35),
                        mapOf("key" to "heavy", "icon" to "🛁", "label" to "Towels", "kg" to 0.6),
                    ),
                    "soils" to listOf(
                        mapOf("key" to "light", "label" to "Light", "ml" to 40),
                        mapOf("key" to "normal", "label" to "Normal", "ml" to 60),
                        mapOf("key" to "dirty", "label" to "Dirty", "ml" to 80),
                    ),
                ),
                mapOf(
                    "type" to "labels", "title" to "Care labels",
                    "symbols" to listOf(
                        mapOf("key" to "wash30", "text" to "Wash at 30° at most."),
                        mapOf("key" to "handwash", "text" to "Hand wash only."),
                        mapOf("key" to "notumble", "text" to "Don't tumble dry."),
                    ),
                ),
                FABRICS,
            ),
            "tips" to listOf(mapOf("icon" to "🧦", "title" to "Socks in a net", "text" to "They stay in pairs.")),
        )
        private val DRYER_TIPS: Obj = mapOf(
            "title" to "Dryer tips",
            "tools" to listOf(FABRICS),
            "tips" to listOf(mapOf("icon" to "🧹", "title" to "Clean the lint filter", "text" to "Before every load: it dries faster.")),
        )
    }
}

/** A life hack: its category, the facility it is for (an id, or none), and an optional tool (a tip tool's JSON). */
class Hack(val id: Int, val category: String, val facility: String?, val icon: String?, val title: String, val text: String?, val tool: Obj?)
