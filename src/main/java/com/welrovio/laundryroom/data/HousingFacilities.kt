/*
 * Converts a loosely typed map payload into an immutable tree of housing facility data. The tree
 * holds floors, their facilities, each facility's items with their tasks and its reported
 * problems, plus optional usage statistics and view counts. The companion's from is the only entry
 * point. It reads each level through the str, int, double, bool, obj and objects helpers and
 * builds nested values inside the map lambdas, so every list is filled when the result is
 * constructed. A missing value gets a default, and only the floors check returns null for the
 * whole payload.
 */
package com.welrovio.laundryroom.data

/**
 * floorLabel is read from the payload key floor. canUsage and canRepair are false unless the
 * payload sets them.
 */
data class HousingFacilities(
    val now: String,
    val floors: List<HfFloor>,
    val usage: HfUsage?,
    val privacy: String,
    val canUsage: Boolean,
    val canRepair: Boolean,
    val floorLabel: String?,
    val housing: HfViews?,
) {
    companion object {
        /** Returns null when the payload carries no `floors` list. */
        fun from(j: Map<String, Any?>): HousingFacilities? {
            // Only the type of floors is checked here. With just floors: [], the result has empty
            // strings, an empty floor list, no usage, no views and false flags.
            if (j["floors"] !is List<*>) return null
            // Floor and facility tone default to good. Item kind, name and emoji default to empty
            // strings, while n and note stay nullable.
            return HousingFacilities(
                str(j, "now") ?: "",
                objects(j, "floors").map { f ->
                    HfFloor(
                        str(f, "code") ?: "",
                        str(f, "label") ?: "",
                        str(f, "tone") ?: "good",
                        objects(f, "facilities").map { fac ->
                            HfFacility(
                                str(fac, "id") ?: "",
                                str(fac, "floor") ?: "",
                                str(fac, "type") ?: "",
                                str(fac, "name") ?: "",
                                str(fac, "tone") ?: "good",
                                objects(fac, "items").map { item ->
                                    HfItem(
                                        str(item, "kind") ?: "", int(item, "n"), str(item, "note"),
                                        str(item, "name") ?: "",
                                        str(item, "emoji") ?: "",
                                        HfStatus.from(obj(item, "status")),
                                        objects(item, "tasks").map { t ->
                                            HfTask(str(t, "emoji"), str(t, "name") ?: "", str(t, "state") ?: "",
                                                str(t, "label") ?: "", str(t, "last"))
                                        },
                                    )
                                },
                                // Problems without an id are skipped.
                                objects(fac, "problems").mapNotNull { pr ->
                                    val id = int(pr, "id") ?: return@mapNotNull null
                                    // A kept problem gets emoji 🚩, empty category, title, stage
                                    // and reported, and days 0 when those are absent. photo and
                                    // where stay nullable.
                                    HfProblem(
                                        id, str(pr, "emoji") ?: "🚩", str(pr, "category") ?: "",
                                        str(pr, "title") ?: "", str(pr, "photo"), str(pr, "where"),
                                        str(pr, "stage") ?: "", str(pr, "reported") ?: "",
                                        int(pr, "days") ?: 0,
                                    )
                                },
                            )
                        },
                    )
                },
                obj(j, "usage")?.let { u ->
                    val t = obj(u, "totals")
                    // week and month can stay null when missing, while min falls back to 3. For
                    // example, people {week: 12} gives week 12, month null and min 3.
                    val p = obj(u, "people")
                    // Each total defaults on its own, and the window defaults to 7 days. For
                    // example, totals {loads: 40} gives 40 loads, 0.0 hours in use and 0.0
                    // out-of-order hours.
                    HfUsage(
                        int(u, "days") ?: 7,
                        str(u, "upTo") ?: "",
                        t?.let { int(it, "loads") } ?: 0,
                        t?.let { double(it, "hoursInUse") } ?: 0.0,
                        t?.let { double(it, "outOfOrderHours") } ?: 0.0,
                        objects(u, "perDay").map {
                            // A day entry without data reads as unrecorded, with zero loads and
                            // hours.
                            HfDay(str(it, "day") ?: "", str(it, "label") ?: "", bool(it, "recorded") ?: false,
                                int(it, "total") ?: 0, double(it, "hoursInUse") ?: 0.0)
                        },
                        objects(u, "machines").map {
                            // Machine rows use the same zero defaults as the totals. The busiest
                            // list that follows keeps only the String elements of heat.busiest, so
                            // ["Mon", 3, "Tue"] becomes ["Mon", "Tue"], and it is empty when heat
                            // or busiest is missing.
                            HfMachine(str(it, "name") ?: "", int(it, "loads") ?: 0,
                                double(it, "hoursInUse") ?: 0.0, double(it, "outOfOrderHours") ?: 0.0)
                        },
                        (obj(u, "heat")?.get("busiest") as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
                        p?.let { int(it, "week") },
                        p?.let { int(it, "month") },
                        p?.let { int(it, "min") } ?: 3,
                    )
                },
                str(j, "privacy") ?: "",
                bool(j, "canUsage") ?: false,
                bool(j, "canRepair") ?: false,
                str(j, "floor"),
                obj(j, "housing")?.let { v -> HfViews(int(v, "views") ?: 0, int(v, "exports") ?: 0, str(v, "last")) },
            )
        }
    }
}
