/*
 * Turns machines, bookings, settings, admin data and feeds into the app's status lines, dialog
 * titles and messages, footers and lists, and keeps its fixed wording as constants. Most functions
 * read only their arguments; the current time arrives as nowMs, so callers decide when to redraw.
 * tone, status and detail test the same conditions in the same order (broken, busy, reserved, own
 * booking), so a tile's colour and its text always agree. There are also small helpers for
 * countdowns, tag icons and deciding which what's-new items to show and when.
 */
package com.welrovio.laundryroom.data

import kotlin.math.max

/** The first letters of the first two whitespace-separated words, uppercased. */
val String.initials: String
    get() = trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.substring(0, it.offsetByCodePoints(0, 1)) }.uppercase()

/**
 * All wording shown by the app lives here. Change a word, change it once.
 */
object Texts {

    // MARK: tiles

    fun tone(m: Machine): DoorTone = when {
        // Broken is tested first, so a machine that is out of order gets the Broken tone even
        // while it is busy or reserved.
        m.isBroken -> DoorTone.Broken
        // mine is a nullable Boolean; only an explicit true counts, so both null and false give
        // Busy.
        m.status == MachineStatus.Busy -> if (m.mine == true) DoorTone.Mine else DoorTone.Busy
        m.status == MachineStatus.Reserved -> DoorTone.Reserved
        // A free machine the user has booked shares the Reserved tone with one reserved by someone
        // else; only the status text tells them apart.
        m.myBooking != null -> DoorTone.Reserved
        else -> DoorTone.Idle
    }

    // namesHidden only changes the reserved wording; the busy branch still shows who when it is
    // set.
    fun status(m: Machine, namesHidden: Boolean = false): String = when {
        m.isBroken -> "Out of order"
        // For someone else's machine the name is shown as given, with "In use" only when who is
        // null.
        m.status == MachineStatus.Busy -> if (m.mine == true) "Your laundry" else (m.who ?: "In use")
        m.status == MachineStatus.Reserved -> if (namesHidden) "Booked" else "Booked by ${m.who ?: "someone"}"
        m.myBooking != null -> "Your booking"
        else -> "Free"
    }

    /** True while a machine reports a countdown that has not ended yet. */
    fun isRunning(m: Machine, nowMs: Long): Boolean = m.endMs.let { it != null && it > nowMs }

    // The second tile line, chosen by status; nowMs matters only for a running countdown on
    // someone else's machine.
    fun detail(m: Machine, nowMs: Long): String {
        // The status line already says "Out of order", so that reason is not repeated.
        if (m.isBroken) return (m.outOfOrder ?: "").let { if (it == "Out of order") "" else it }
        // There is no else branch, so this when covers every MachineStatus value through these
        // three cases.
        return when (m.status) {
            MachineStatus.Busy -> when {
                // A pending takeover on the user's own machine outranks "Since"; the person falls
                // back to "They".
                m.mine == true && m.takeover?.until != null -> "${m.takeover.from ?: "They"} can object until ${m.takeover.until}"
                m.mine == true -> "Since ${m.since ?: ""}"
                // On someone else's busy machine a live countdown beats both the unknown and the
                // since lines.
                isRunning(m, nowMs) -> {
                    // Minutes round up and never drop below 1: 61 000 ms left gives ceil(1.02) =
                    // 2, "Done in 2 min"; 500 ms left gives 1. isRunning has already made endMs
                    // greater than nowMs, so the 0L only settles the null type.
                    val done = max(1, Math.ceil(((m.endMs ?: 0L) - nowMs) / 60000.0).toInt())
                    "Done in $done min · ${m.ends ?: ""}"
                }
                // An unknown machine was marked by an admin with nobody checked in; its tag, when
                // set, replaces the generic sentence.
                m.unknown && m.tag != null -> "${m.tag}. Since ${m.since ?: ""}"
                m.unknown -> "Added by an admin, not checked in. Since ${m.since ?: ""}"
                else -> "In use since ${m.since ?: ""}"
            }
            // until and releaseAt are used as ready-made strings; a missing one leaves an empty
            // spot in the sentence.
            MachineStatus.Reserved -> "Until ${m.until ?: ""}. Free if not started by ${m.releaseAt ?: ""}"
            MachineStatus.Free -> when {
                // The user's own booking wins; the next booking is shown only when it is not
                // theirs.
                m.myBooking != null -> "${m.myBooking.from}–${m.myBooking.until}"
                m.next != null && m.next.mine != true -> "Booked from ${m.next.at}"
                else -> ""
            }
        }
    }

    // Remaining milliseconds rounded up to whole seconds: "5:02", or "1:02:03" from an hour on.
    fun countdown(remainingMs: Long): String {
        // Adding 999 before dividing rounds up to whole seconds: 1 ms and 1000 ms both give 1 s,
        // 1001 ms gives 2 s, and any negative value clamps to 0. For 3 723 000 ms, s = 3723, so h
        // = 1, m = 2, sec = 3 and the text is "1:02:03".
        val s = max(0L, (remainingMs + 999) / 1000)
        val h = s / 3600; val m = (s % 3600) / 60; val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    // MARK: "is it empty?" dialogs

    const val REALLY_EMPTY_TITLE = "Is it really empty?"

    // An unknown machine has no person to name, so the title names the machine instead.
    fun takeoverTitle(m: Machine, who: String) = if (m.unknown) "Is ${m.name} empty?" else "Is ${who}'s laundry gone?"

    // who and since come from the caller; only name, unknown, label and tag are read from the
    // machine.
    fun takeoverMessage(m: Machine, who: String, since: String): String {
        val label = m.label
        val tag = m.tag
        return when {
            // Order matters: an admin's tag first, then an admin's label, then an unknown mark
            // without either, and only then a checked-in person.
            m.unknown && tag != null ->
                "An admin marked ${m.name} as \"$tag\" at $since. Nobody is checked in. If it's empty, you can start using it."
            m.unknown && label != null ->
                "An admin marked ${m.name} as used by $label at $since. They aren't checked in, so they won't get a notification. If it's empty, you can start using it."
            m.unknown -> "${m.name} was marked as in use at $since, but nobody is checked in. If it's empty, you can start using it."
            else ->
                "${m.name} has been checked in to $who since $since. If it's empty, you can start using it and $who gets a notification."
        }
    }

    // A non-null contestMinutes means the other person gets a window to object; null means the
    // machine passes straight to the user.
    fun reallyEmptyMessage(m: Machine, contestMinutes: Int?): String {
        val since = m.since ?: ""
        // Unknown machines return here whatever contestMinutes is, since nobody is checked in to
        // be notified.
        if (m.unknown) {
            val fact = when {
                m.tag != null -> "${m.name} is marked “${m.tag}” since $since."
                m.label != null -> "An admin marked ${m.name} as used by ${m.label} at $since."
                else -> "${m.name} was marked as in use at $since."
            }
            return "$fact Nobody is checked in, so nobody is told. Look inside first."
        }
        // Only the checked-in branches use who, with "someone" when it is missing.
        val who = m.who ?: "someone"
        // Plural by count: 1 gives "1 minute", 0 and 2 give "0 minutes" and "2 minutes".
        return if (contestMinutes != null)
            "${m.name} has been checked in to $who since $since. If you continue, $who gets a notification and has $contestMinutes minute${if (contestMinutes != 1) "s" else ""} to say it's not empty."
        else
            "${m.name} has been checked in to $who since $since. If you continue, it's checked in to you and $who gets a notification."
    }

    // The same sentence as the no-contest case above, but with who and since supplied by the
    // caller.
    fun occupiedMessage(m: Machine, who: String, since: String): String =
        "${m.name} has been checked in to $who since $since. If you continue, it's checked in to you and $who gets a notification."

    // Both null and an empty string fall back to asking an admin.
    fun askButton(who: String?): String = if (!who.isNullOrEmpty()) "Ask $who" else "Ask an admin"

    // MARK: looking without an account, and the demo

    const val OBSERVER_BAR = "You're just looking."
    const val OBSERVER_OFF = "Looking without logging in is turned off for this laundry room."
    const val DEMO_ACCOUNT_NOTE = "This is the demo. Nothing here is connected to a real account."

    /** What looking without an account and the demo offer, as one line; empty when neither is on. */
    fun joinExtrasNote(canLook: Boolean, hasDemo: Boolean): String {
        // listOfNotNull drops each sentence whose feature is off.
        val parts = listOfNotNull(
            if (canLook) "Just looking shows which machines are free, without an account." else null,
            if (hasDemo) "The demo is a pretend laundry room you can play with." else null,
        )
        // Both off gives an empty string, one on gives that sentence alone, both on gives the two
        // sentences joined by a space.
        return parts.joinToString(" ")
    }

    fun freeLogIn(m: Machine) = "${m.name} is free. Log in to start it."

    // MARK: reporting and blocking

    const val REPORT_NAME = "Report the name"
    const val REPORT_NOTE = "Report the note"
    const val REPORT_WHY = "Why? (optional)"
    const val BLOCK_PERSON = "Block this person"
    const val BLOCK_MESSAGE = "You won't see their name or the notes they leave any more. They aren't told. You can undo it on the You page."
    const val ALSO_BLOCK_MESSAGE = "Then you won't see their name or notes any more. You can undo it on the You page."
    const val BLOCKED_DETAIL = "You blocked this person."
    const val UNBLOCK_TITLE = "Unblock this person?"
    const val UNBLOCK_MESSAGE = "You blocked them, so you don't see their name or the notes they leave. Unblock to see them again."

    fun personNote(note: String) = "Their note: “$note”"

    // With note true the name is not used; the title then speaks of the note alone.
    fun reportTitle(name: String, note: Boolean) = if (note) "Report this note?" else "Report the name “$name”?"

    // A null note leaves no leading quote, so the message starts with "The admins".
    fun reportMessage(name: String, note: String?): String =
        "${if (note == null) "" else "“$note” "}The admins get it right away and decide. $name isn't told who reported it."

    fun blockTitle(name: String) = "Block $name?"

    fun alsoBlockTitle(name: String) = "Also block $name?"

    // A null contact drops the second sentence entirely.
    fun contactLine(contact: String?): String =
        "A name or a note that isn't OK? Tap ⋮ on that machine to report it or to block the person." +
            (if (contact == null) "" else " For anything else, ask $contact.")

    // "Resident" stands in when the caller has no shown name.
    fun mustRenameLine(shownAs: String?): String =
        "An admin asked you to pick a different name. Until you do, others see you as ${shownAs ?: "Resident"}."

    // MARK: Reservation only

    const val RESERVATION_TITLE = "Reservation only"
    const val RESERVATION_FALLBACK = "The laundry room is reservation only right now."
    const val LOG_IN_TO_USE = "Log in to use"

    // MARK: marking a machine in use

    const val MARK_USER = "A person with an account"
    const val MARK_UNKNOWN = "Someone, name unknown"
    /** %s is the machine's name. */
    const val MARK_IN_USE_MESSAGE = "Use this when someone is using it without checking in. It shows as used by Unknown with a 60-minute timer. When the timer ends, everyone gets a notification that %s is done."
    /** %s is the machine's name. */
    const val MARK_IN_USE_MESSAGE_NAMED = "Use this when someone is using it without checking in. It shows as used by Unknown, or by the name you enter, with a 60-minute timer. When the timer ends, everyone gets a notification that %s is done."

    // MARK: buttons

    const val LOG_IN_TO_BOOK = "Log in to book a time."
    const val USING_IT_NOW = "I'm using it now"
    const val JUST_MARK_FREE = "Just mark it free"

    // MARK: other labels, and "check in a name"

    const val MARK_CUSTOM = "Other label…"
    const val MARK_LABEL_HINT = "Label, e.g. Descaling"
    const val MARK_NAME_HINT = "Optional name, e.g. Room 204"

    fun movedTitle(m: Machine): String {
        val who = m.who
        // Without a known name the question stays generic.
        return if (who != null) "Did you move $who's laundry?" else "Did you move this laundry?"
    }

    fun movedMessage(m: Machine): String {
        val instruction = m.instruction ?: ""
        // The person falls back to "They"; the instruction is placed after "Put it" as given.
        val who = m.who ?: "They"
        return "Put it $instruction. $who will be told that you moved it, and ${m.name} becomes free."
    }

    /** The places to offer from the settings, or the presets when there are none. */
    fun places(state: LaundryState?): List<String> {
        // A null state, settings or places list, or an empty list, all fall back to
        // instructionPresets.
        val fromServer = state?.settings?.places?.map { it.text }
        return if (fromServer.isNullOrEmpty()) instructionPresets else fromServer
    }

    /** The timer choices from the settings (or the defaults when there are none), up to maxMinutes. */
    fun timerPresets(state: LaundryState?, maxMinutes: Int): List<Int> {
        // ifEmpty turns an empty server list into null, so it also gets the defaults 30, 45, 60,
        // 90.
        val fromServer = state?.settings?.timerChoices?.ifEmpty { null } ?: listOf(30, 45, 60, 90)
        // With maxMinutes 60 the defaults become 30, 45, 60; a limit below every choice gives an
        // empty list.
        return fromServer.filter { it <= maxMinutes }
    }

    const val INSTRUCTION_LIMIT = 120

    // Also the fallback list returned by places.
    val instructionPresets = listOf(
        "in the laundry basket in front of the machine",
        "in my laundry bag in front of the machine",
        "on the table in the laundry room",
    )

    // left(61 000) gives "1:01 left", using countdown's rounding.
    fun left(remainingMs: Long) = "${countdown(remainingMs)} left"

    // MARK: bookings

    fun limit(state: LaundryState): String {
        // With max 3 and used 2, remaining is 1 and the text says "1 more time"; at 0 or below the
        // else branch reports the maximum.
        val remaining = state.limit.max - state.limit.used
        return if (remaining > 0)
            "You can book $remaining more time${if (remaining > 1) "s" else ""}. Tap an empty circle to book."
        else
            "You have ${state.limit.used} upcoming bookings, the maximum. Cancel one to book another."
    }

    fun slotSummary(machineName: String, dayLabel: String, hour: Board.Hour): String =
        "$machineName, $dayLabel ${hour.label}–${hour.end}"

    /** The first word of the day's label, with "Tomorrow" shortened. */
    fun weekday(day: Day): String = when (day.label) {
        "Today" -> "Today"
        "Tomorrow" -> "Tmrw"
        else -> day.label.split(" ").firstOrNull() ?: ""
    }

    /** The day of the month from a key like "2024-05-07", without the leading zero. */
    fun dayNumber(day: Day): String =
        day.key.split("-").lastOrNull()?.toIntOrNull()?.toString() ?: ""

    // day, from and until are joined as given, with an en dash between the times.
    fun bookingLine(b: Booking): String = "${b.day}, ${b.from}–${b.until}"

    // A used booking shows only that it started; otherwise the release deadline is shown.
    fun bookingDetail(b: Booking): String =
        if (b.used) "${b.machineName}, started" else "${b.machineName}. Start by ${b.releaseAt}"

    // Four fixed sentences built from the Rules numbers; rules(state) below appends to them.
    fun rules(r: Rules): List<String> = listOf(
        "Tap Start when you put your laundry in, and I picked it up when you take it out.",
        "Bookings are 1-hour slots from ${r.open} to ${r.close}, up to ${r.bookDays} days ahead. You can hold ${r.maxUpcoming} at a time.",
        "Start within ${r.noShow} minutes of your slot, or it is released for others. You can start up to ${r.earlyCheckin} minutes early.",
        "A machine can be reminded once every ${r.nudgeCooldown} minutes. Check-ins clear themselves after ${r.checkinExpireHours} hours.",
    )

    fun rules(state: LaundryState): List<String> {
        // Copied into an ArrayList so the extra lines can be appended.
        val lines = ArrayList(rules(state.rules))
        // The objection line appears only when settings are loaded; 1 gives "minute", any other
        // count "minutes".
        state.settings?.let { settings ->
            val contestMinutes = settings.contestMinutes
            lines.add(
                "If someone taps It's empty on your machine, you get a notification and have $contestMinutes minute${if (contestMinutes == 1) "" else "s"} to say it's not empty. If you both insist, an admin decides.",
            )
        }
        // The reservation-only line appears only when the state carries room data.
        if (state.room != null) {
            lines.add("When the room shows Reservation only, you need a booking for the current hour to start a machine.")
        }
        return lines
    }

    // MARK: settings

    const val SETTINGS_ENTRY_FOOTER = "Timer lengths, booking rules, labels, and who can look without logging in."
    const val SETTINGS_RESET_MESSAGE = "Timers, bookings, labels, room status and visitors all go back to their defaults."
    const val SETTINGS_FOOTER = "Changes apply right away, for everyone. Edit JSON shows every setting, including a few that aren't in this form."
    const val ROOM_MODES_INTRO = "During Reservation only, someone without a booking…"
    const val WEB_ADMIN_FOOTER = "Changing icons and connecting Spotify are done on the web page: open it, then Admin → Settings. Devices are under Admin → Devices."
    const val NOTIFY_EVERYONE_DETAIL = "Sends a notification when you post. Turn off for small fixes."

    /** The footer of the room status section, for the status that is chosen. */
    fun roomFooter(room: com.welrovio.laundryroom.data.AdminRoom, nothingChosen: Boolean): String = when {
        // nothingChosen is checked before status, so the warning replaces every status footer.
        nothingChosen -> "Choose at least one. Nothing is saved until you do."
        room.status == "auto" -> {
            // auto shows the label of the option whose value equals room.now; with no match the
            // raw now is shown, and "" when now is null.
            val option = room.statuses.firstOrNull { it.value == room.now }
            val label = option?.label ?: (room.now ?: "")
            "Follows the rules in Settings (roomRules in Edit JSON). Right now: $label."
        }
        // Any status other than auto and reservation gets the open-room footer.
        room.status == "reservation" ->
            "Only people with a booking for the current hour can start a machine. Everyone sees this at the top of the app."
        else -> "Anyone can start a free machine. Everyone sees this at the top of the app."
    }

    /** Formatting is only mentioned when the announcement can use it. */
    fun announcementFooter(overview: com.welrovio.laundryroom.data.AdminOverview): String =
        if (overview.canNotifyAnnounce)
            "Everyone sees it at the top of the app and the web page. " +
                "You can use **bold**, *italic*, lines starting with “- ” for a list, and " +
                "[links](https://…). Up to ${overview.announceMax} characters."
        else
            "Everyone sees it at the top of the app and the web page. " +
                "Up to ${overview.announceMax} characters."

    fun othersDoneTitle(m: Machine) = "${m.name} is done"

    // The tag branch uses the machine's name in lowercase, the other branch uses it unchanged.
    fun othersDoneBody(m: Machine): String {
        val name = m.name
        // Names like "Machine 2" in any case become "machine 2" without an article; others get
        // one, so "Dryer" becomes "the dryer".
        val machine = if (Regex("^machine \\d+$", RegexOption.IGNORE_CASE).matches(name))
            name.lowercase() else "the ${name.lowercase()}"
        val tag = m.tag
        val label = m.label
        return when {
            // A tag outranks the label; only the untagged branch mentions a label or that nobody
            // is checked in.
            tag != null ->
                "$tag on $machine should be finished now. If it's empty, tap \"It's empty\" to use it."
            else -> "$name should be finished now. " +
                (if (label != null) "An admin marked it as used by $label, who isn't checked in." else "Nobody is checked in on it.") +
                " If the laundry in it is yours, please pick it up. If it's empty, tap \"It's empty\" to use it."
        }
    }

    /** Turns curly double quotes into straight ones, so typed JSON can be read. */
    fun straightQuotes(json: String): String = json.replace('“', '"').replace('”', '"')

    // MARK: account

    const val PASSKEY_INTRO = "A passkey lets you log in with your fingerprint, face or screen lock instead of a password."
    const val PASSKEY_SIGNUP_NOTE = "A password is always needed. Adding a passkey also lets you log in with your fingerprint, face or screen lock."
    const val REMINDERS_FOOTER = "Messages from roommates, like a nudge to pick up your laundry, arrive when you open the app or when Android checks in the background, about every 15 minutes. So they can be late."
    const val REMINDERS_FOOTER_PUSH = "Messages from roommates, like a nudge to pick up your laundry, arrive within seconds. If this phone can't get them right away, Android checks again about every 15 minutes."

    fun forgotPassword(admin: String?, passkeys: Boolean): String {
        // Null and empty admin both fall back to the generic wording.
        val who = if (!admin.isNullOrEmpty()) "the admin ($admin)" else "whoever set up the laundry room page"
        var text = "Forgot your password? Ask $who to reset it. Then log in here with your name and the new password you want."
        // The extra sentence is added only when the passkeys flag is false.
        if (!passkeys) text += " If you signed up with a passkey, set a password on the web page first, under You."
        return text
    }

    /** Decimal megabytes with one decimal place. */
    fun megabytes(bytes: Long): String = String.format(java.util.Locale.US, "%.1f MB", bytes / 1_000_000.0)

    fun passkeyLine(p: PasskeyInfo): String {
        // Relative days read in the middle of the line, so they are lowercased.
        fun day(s: String): String = if (s == "Today" || s == "Tomorrow" || s == "Yesterday") s.lowercase() else s
        // A missing added day leaves just "Added".
        val added = p.added?.let { "Added ${day(it)}" } ?: "Added"
        // "Today" reads as "last used today"; a missing used value gives "not used yet".
        return if (p.used != null) "$added · last used ${day(p.used)}" else "$added · not used yet"
    }

    // Sentences are gathered in a fixed order: who is using it, where laundry may be moved, then
    // out-of-order.
    fun adminMachineMeta(m: com.welrovio.laundryroom.data.AdminMachine): String {
        val bits = ArrayList<String>()
        // An unknown mark outranks any checked-in name; byAdmin matters only when who is set.
        if (m.isUnknown) {
            val who = when {
                // A tag follows a colon and a label follows "as", so "Marked in use by an admin:
                // Descaling" or "... as Room 204".
                m.tag != null -> ": " + m.tag
                m.label != null -> " as " + m.label
                else -> ""
            }
            bits.add("Marked in use by an admin${who} since ${m.since ?: ""}, nobody is checked in.")
            // The timer sentence is added only when an end time is known.
            m.ends?.let { bits.add("Everyone is told when the timer ends at $it.") }
        } else if (m.byAdmin && m.who != null) {
            bits.add("Checked in to ${m.who} by an admin, since ${m.since ?: ""}.")
        } else if (m.who != null) {
            bits.add("Checked in: ${m.who}, since ${m.since ?: ""}.")
        }
        // A null or empty instruction adds nothing.
        m.instruction?.takeIf { it.isNotEmpty() }?.let { bits.add("OK to move: put it $it.") }
        // A null reason skips the sentence, while an empty reason still adds it without the colon
        // part.
        m.outOfOrder?.let { reason ->
            bits.add("Out of order since ${m.brokenSince ?: ""}${if (reason.isEmpty()) "" else ": $reason"}.")
        }
        // With nothing gathered the machine is reported as unused.
        if (bits.isEmpty()) return "Nobody is using it."
        return bits.joinToString(" ")
    }

    /** One line for the weather feed, one for music. */
    fun feedLines(f: com.welrovio.laundryroom.data.Feeds): List<String> = buildList {
        add(
            when {
                // Weather precedence: turned off, then error, then last update, then still
                // waiting.
                !f.weatherOn -> "Weather: off."
                f.weatherError != null -> "Weather: ${f.weatherError}"
                f.weatherUpdated != null -> "Weather: updated ${f.weatherUpdated}."
                else -> "Weather: waiting for the first update."
            },
        )
        // f.music is checked first; spotifyConnected is read only when it is not "lastfm".
        val music = when {
            f.music == "lastfm" ->
                if (f.lastfmUser != null) "Music: Last.fm, ${f.lastfmUser}." else "Music: Last.fm, no user name yet."
            f.spotifyConnected -> {
                val account = f.spotifyAccount?.let { ", connected as $it" } ?: ", connected"
                "Music: Spotify$account."
            }
            else -> "Music: Spotify isn't connected."
        }
        // What is playing beats the note; with neither, nothing follows the music sentence.
        val listening = f.playing?.let { " Now playing: $it." } ?: f.note?.let { " $it" } ?: ""
        add(music + listening)
    }

    /** The emojis an admin can pick a tag icon from. */
    val TAG_EMOJIS = listOf("🧺", "🏠", "🚌", "🍳", "🧹", "🎉", "📦", "🔧", "⚠️", "📢", "🚲", "📅")

    /** Split a label into its icon and its words, so "🧹Cleaning" comes back out as "🧹" and "Cleaning". */
    fun splitTag(tag: String): Pair<String, String> {
        // The first letter or digit marks where the words start; emoji characters are neither.
        // "🧹Cleaning" splits at C into "🧹" and "Cleaning".
        val split = tag.indexOfFirst { it.isLetterOrDigit() }
        // -1 (no letters) and 0 (a letter first) both mean no icon, so the whole trimmed tag is
        // the name.
        if (split <= 0) return "" to tag.trim()
        return tag.substring(0, split).trim() to tag.substring(split).trim()
    }

    /** Put them back together, with single spaces between the words. */
    fun joinTag(emoji: String, name: String): String {
        // Runs of whitespace collapse to one space: "  Deep   clean " becomes "Deep clean".
        val words = name.trim().replace(Regex("\\s+"), " ")
        // An empty name gives "" even when an icon was picked.
        if (words.isEmpty()) return ""
        // A blank icon is filtered out so no leading space remains; "🧹" with "Deep clean" gives "🧹
        // Deep clean".
        return listOf(emoji.trim(), words).filter { it.isNotEmpty() }.joinToString(" ")
    }

    fun iotLine(devices: Int, online: Int): String =
        if (devices == 0) "Devices: none yet (e-ink labels, NFC tags)."
        else "Devices: $devices, $online connected in the last 15 minutes."

    // 1 gives "person", any other count, including 0, gives "people".
    fun membersHint(people: Int): String =
        "$people ${if (people == 1) "person" else "people"}. Each device that's logged in shows which app and version it uses. " +
            "Devices that haven't opened the page or app since 1.2 show as “not seen since 1.2”."

    fun adminUserFacts(u: com.welrovio.laundryroom.data.AdminUser): String {
        val bits = ArrayList<String>()
        // Only the values "yes" and "reset" add a password fact; any other value adds none.
        if (u.password == "yes") bits.add("Password")
        if (u.password == "reset") bits.add("Password reset pending")
        if (u.passkeys > 0) bits.add("${u.passkeys} passkey${if (u.passkeys > 1) "s" else ""}")
        // The device count is always listed, so 0 reads "0 devices logged in".
        bits.add("${u.devices} device${if (u.devices == 1) "" else "s"} logged in")
        if (u.notifications) bits.add("Notifications on")
        if (u.upcoming > 0) bits.add("${u.upcoming} booking${if (u.upcoming > 1) "s" else ""}")
        if (u.locked) bits.add("Locked: wrong passwords")
        return bits.joinToString(" · ")
    }

    fun adminUserSeen(u: com.welrovio.laundryroom.data.AdminUser): String {
        // Both texts are lowercased and fall back to "" when missing.
        val joined = (u.joined ?: "").lowercase()
        val seen = (u.lastSeen ?: "").lowercase()
        return "Joined $joined. Last seen $seen."
    }

    /** The footer under each way of marking a machine in use. */
    fun markFooter(choice: String, machine: String): String = when (choice) {
        "user" -> "$machine is checked in to them, as if they did it themselves. " +
            "They get a notification, and only they are told when the timer ends."

        "unknown" -> "For someone who used $machine without checking in. " +
            "Everyone is told when the timer ends."

        else -> "$machine shows this label instead of a name. " +
            "Everyone is told when the timer ends."
    }

    // MARK: what's new

    /** Always added after the other what's-new items. */
    const val WHATS_NEW_ON_ANDROID =
        "Add the Safety widget to your home screen, or the Safety tile to Quick Settings, to call 112 or Security in one tap."

    /** Shown when the server has no items for this version. */
    val WHATS_NEW = listOf(
        "A Safety page: 112 first, then the university's Security and other numbers, your RA, and non-urgent numbers. It works without internet.",
        "Something urgent, like a leak or a door left open? Alert your RA. Hold the button for 2 seconds to send.",
        "RAs can send an emergency broadcast to the whole floor. Tap I'm safe or I need help to answer.",
        "Cleaning group leads can send notices to their group, and to the whole floor on cleaning days.",
        "What's new under You: news about new versions and features. You can turn these notifications off.",
    )

    /** Drops the last part of a version that has more than two: "1.2.3" becomes "1.2". */
    fun shortVersion(versionName: String): String {
        val parts = versionName.split(".")
        return if (parts.size > 2) parts.dropLast(1).joinToString(".") else versionName
    }

    /**
     * The server's items when they are for this version, otherwise the built-in ones, followed by the
     * Android line.
     */
    fun whatsNew(appVersion: String, server: com.welrovio.laundryroom.data.WhatsNew?): List<String> {
        // A null server or a version other than the short app version gives no server items;
        // "1.3.0" matches a server version of "1.3".
        val fromServer = if (server?.version == shortVersion(appVersion)) server.items.orEmpty() else emptyList()
        // An empty server list also falls back to the built-in items.
        val items = fromServer.ifEmpty { WHATS_NEW }
        // The Android line is appended whichever list was chosen.
        return items + WHATS_NEW_ON_ANDROID
    }

    /**
     * Shown once for each new version; a fresh install that has never seen the list does not get it.
     */
    fun shouldShowWhatsNew(appVersion: String, lastSeen: String?, freshInstall: Boolean): Boolean {
        // The current version is shortened so it compares with stored values in short form: app
        // "1.3.0" against lastSeen "1.2" shows the list, against "1.3" it does not.
        val current = shortVersion(appVersion)
        return when {
            // With nothing stored, the list appears unless this is a fresh install.
            lastSeen == null -> !freshInstall
            else -> lastSeen != current
        }
    }
}
