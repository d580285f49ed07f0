package com.welrovio.laundryroom.data

import java.util.Locale

/** One washer or dryer in the live grid. */
data class Machine(
    val n: Int,
    val name: String,
    val short: String,
    val kind: MachineKind,
    val status: MachineStatus,
    val who: String?,
    val mine: Boolean,
    val since: String?,
    val nudgeWait: Int,
    val until: String?,
    val releaseAt: String?,
    val next: Next?,
    val myBooking: OwnBooking?,
    val outOfOrder: String?,
    val instruction: String?,
    val ends: String?,
    val endsTs: Double?,
    val sinceTs: Double?,
    val unknown: Boolean,
    val label: String?,
    /** Booker tag; null when empty. Optional so responses without it decode unchanged. */
    val tag: String? = null,
    /** Set when the booking was made by an admin. */
    val byAdmin: Boolean = false,
    /** Link token, lower-cased; null when empty. */
    val link: String? = null,
    /** Takeover details on a claimed machine, if any. */
    val takeover: Takeover? = null,
    /** Booker uid; null when empty. */
    val uid: String? = null,
    /** True when you blocked the member this machine's load or booking belongs to. */
    val blocked: Boolean = false,
) {
    /**
     * A next entry without "at" is dropped during decoding. Its name and mine may still be null.
     */
    data class Next(val at: String, val name: String?, val mine: Boolean?)
    data class OwnBooking(val from: String, val until: String)
    /** Takeover chain on a claimed machine. Every field optional, so partial payloads still decode. */
    data class Takeover(val from: String?, val until: String?, val untilTs: Double?)

    /**
     * This getter recomputes the value through ServerTime on every read. It is null when the
     * payload had no endsTs.
     */
    val endMs get() = endsTs?.let(ServerTime::localMs)
    val sinceMs get() = sinceTs?.let(ServerTime::localMs)

    /**
     * A `mine` flag on a machine that is not busy is ignored.
     */
    val isMine get() = status == MachineStatus.Busy && mine
    /**
     * A busy machine never counts as broken, even when an out-of-order note is present.
     */
    val isBroken get() = outOfOrder != null && status != MachineStatus.Busy

    companion object {
        /** Decode one dict; null when it has no machine number. */
        fun from(j: Map<String, Any?>): Machine? {
            // An entry without a machine number is skipped. For n = 7, the missing name falls back
            // to "Machine 7" and the missing short to "7".
            val n = int(j, "n") ?: return null
            return Machine(
                n = n,
                name = str(j, "name") ?: "Machine $n",
                short = str(j, "short") ?: n.toString(),
                kind = MachineKind.from(str(j, "kind")),
                status = MachineStatus.from(str(j, "state")),
                who = str(j, "who"),
                mine = bool(j, "mine") ?: false,
                since = str(j, "since"),
                nudgeWait = int(j, "nudgeWait") ?: 0,
                until = str(j, "until"),
                releaseAt = str(j, "releaseAt"),
                next = obj(j, "next")?.let { Next(str(it, "at") ?: return@let null, str(it, "name"), bool(it, "mine")) },
                myBooking = obj(j, "myBooking")?.let {
                    // Both bounds are required. A booking with only one of them decodes as no
                    // booking at all, not as a partial one.
                    val f = str(it, "from") ?: return@let null
                    val u = str(it, "until") ?: return@let null
                    OwnBooking(f, u)
                },
                outOfOrder = str(j, "outOfOrder"),
                instruction = str(j, "instruction")?.takeIf { it.isNotEmpty() },
                ends = str(j, "ends"),
                endsTs = double(j, "endsTs"),
                sinceTs = double(j, "sinceTs"),
                unknown = bool(j, "unknown") ?: false,
                label = str(j, "label"),
                tag = str(j, "tag")?.takeIf { it.isNotEmpty() },
                byAdmin = bool(j, "byAdmin") ?: false,
                link = str(j, "link")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() },
                takeover = obj(j, "takeover")?.let { Takeover(str(it, "from"), str(it, "until"), double(it, "untilTs")) },
                uid = str(j, "uid")?.takeIf { it.isNotEmpty() },
                blocked = bool(j, "blocked") ?: false,
            )
        }
    }
}
