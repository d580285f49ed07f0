/*
 * Incident holds one reported problem, built from a loosely typed key-value map by the companion's
 * from(). It fills nested types (IncPhoto, IncAction, IncidentUpdate, Tell) through their own
 * parsers and reads values through map accessor helpers.
 */
package com.welrovio.laundryroom.data

data class Incident(
    val id: Int,
    val category: String,
    val emoji: String,
    val categoryLabel: String,
    val title: String,
    val details: String?,
    val facility: String?,
    val where: String?,
    val photo: IncPhoto?,
    val stage: String,
    val stageLabel: String,
    val by: String,
    val anon: Boolean,
    val mine: Boolean,
    val at: String,
    val metoo: Int,
    val iMetoo: Boolean,
    val housing: Boolean,

    /** Who marked it fixed. */
    val fixedBy: String?,
    /** Who resolved it. */
    val resolvedBy: String?,
    val resolvedAt: String?,
    val closeNote: String?,
    val status: String?,

    val comments: Int,
    val actions: List<IncAction>,

    val canReport: Boolean,
    val tell: Tell?,
    val faultUrl: String?,
    val updates: List<IncidentUpdate>,

    val visibility: String = "floor",
    val canShare: Boolean = false,
) {
    /**
     * Only the stages "open" and "fixed" count as open; any other stage string counts as closed.
     * The counts property below joins whichever parts are non-zero, so metoo 0 and comments 1
     * gives "1 update", and both zero gives an empty list, which takeIf turns into null.
     */
    val isOpen: Boolean get() = stage == "open" || stage == "fixed"

    /** "2 noticed · 3 updates", or null when nobody's engaged yet. */
    val counts: String?
        get() = listOfNotNull(
            if (metoo > 0) "$metoo noticed" else null,
            if (comments > 0) "$comments ${if (comments == 1) "update" else "updates"}" else null,
        ).takeIf { it.isNotEmpty() }?.joinToString(" · ")

    /**
     * from() sets max to 10 when the tell object lacks it; floor and floorDone default to false
     * and people to 0.
     */
    data class Tell(val floor: Boolean, val floorDone: Boolean, val people: Int, val max: Int)

    companion object {
        // Returns null only when id is missing; every other key falls back to a default or to
        // null. Blank details or where become null. housing only records whether a housing object
        // exists. fixedBy, resolvedBy and resolvedAt come from the nested fixed and resolved
        // objects. Entries in actions or updates are dropped when their own parser returns null.
        fun from(j: Map<String, Any?>): Incident? {
            // id is the one required field, so an incident is rejected before any other parsing.
            val id = j.int("id") ?: return null
            return Incident(
                id = id,
                category = j.str("category") ?: "other",
                emoji = j.str("emoji") ?: "🚩",
                categoryLabel = j.str("categoryLabel") ?: "",
                title = j.str("title") ?: "",
                details = j.str("details")?.takeIf { it.isNotBlank() },
                facility = j.str("facility"),
                where = j.str("where")?.takeIf { it.isNotBlank() },
                photo = IncPhoto.from(j.obj("photo")),
                stage = j.str("stage") ?: "open",
                stageLabel = j.str("stageLabel") ?: "",
                by = j.str("by") ?: "",
                anon = j.bool("anon") ?: false,
                mine = j.bool("mine") ?: false,
                at = j.str("at") ?: "",
                metoo = j.int("metoo") ?: 0,
                iMetoo = j.bool("iMetoo") ?: false,
                housing = j.obj("housing") != null,
                fixedBy = j.obj("fixed")?.let { f -> f.str("by") },
                resolvedBy = j.obj("resolved")?.let { r -> r.str("by") },
                resolvedAt = j.obj("resolved")?.let { r -> r.str("at") },
                closeNote = j.str("closeNote"),
                status = j.str("status"),
                comments = j.int("comments") ?: 0,
                actions = j.objects("actions").mapNotNull(IncAction::from),
                canReport = j.bool("canReport") ?: false,
                tell = j.obj("tell")?.let { t -> Tell(t.bool("floor") ?: false, t.bool("floorDone") ?: false, t.int("people") ?: 0, t.int("max") ?: 10) },
                faultUrl = j.str("faultUrl"),
                updates = j.objects("updates").mapNotNull(IncidentUpdate::from),
                visibility = j.str("visibility") ?: "floor",
                canShare = j.bool("canShare") ?: false,
            )
        }
    }
}
