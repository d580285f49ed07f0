/*
 * Models the area around a location: transit stops with departures, disruption notices, bike-share
 * operators and a scooter note, and builds all of it from a decoded JSON map through `from`.
 * `from` reads the map from the top down, and each of the `transit`, `alerts` and `bikes` sections
 * is null when its object is missing. Inside a section, a field that reads as null becomes an
 * empty string, false, zero or null, except that a station's `open` becomes true. Display text
 * such as `extra`, `whenText`, `link` and `period` is computed on every access and never stored,
 * and `distanceText` formats metre values.
 */
package com.welrovio.laundryroom.data

import java.util.Locale

/**
 * Nearby transit, disruption alerts and bike-share data, decoded from a JSON map.
 */
data class Surrounding(
    val on: Boolean,
    val transit: Transit?,
    val alerts: Alerts?,
    val bikes: Bikes?,
    val scooterNote: String?,
    val attribution: String?,
) {
    data class Stop(
        val name: String,
        val slug: String?,
        val deps: List<Departure>,
        /** Disruption notes attached to this particular stop. */
        val alerts: List<StopAlert>,
        val error: String?,
    ) {
        /** Display key: the slug, or the name when there is none. */
        val key: String get() = slug ?: name
    }

    /** One disruption note pinned to a stop. */
    data class StopAlert(val title: String, val text: String)

    data class Transit(
        val ready: Boolean,
        val updated: String?,
        val stale: Boolean,
        val stops: List<Stop>,
    )

    data class Departure(
        val line: String,
        val mode: String?,
        val to: String?,
        /** Clock time of the departure. */
        val at: String,
        /** The departure as an absolute timestamp. */
        val atTs: Double?,
        /** The timetabled clock time. */
        val sched: String?,
        val inMin: Int,
        /** Minutes late; 0 when not reported. */
        val delay: Int,
        val canceled: Boolean,
        val realtime: Boolean,
        /** Platform or track, when known. */
        val platform: String?,
        /** Disruption notes affecting this particular departure. */
        val alerts: List<StopAlert>,
    ) {
        /**
         * Extra details joined with a middle dot: cancellation or delay,
         * platform, timetable-only and alert titles. `null` when there is
         * nothing to add.
         */
        val extra: String?
            get() {
                // Parts are added in a fixed order: status, platform, timetable flag, then alert
                // titles. For example, delay 3, sched "14:02", platform "2", realtime and one
                // alert titled "Works" give "3 min late (was 14:02) · Platform 2 · Works".
                val parts = mutableListOf<String>()
                // Cancellation takes priority, so a cancelled departure never shows its delay,
                // even when a delay is set.
                if (canceled) {
                    parts += "Cancelled"
                } else if (delay >= 1) {
                    // The "(was …)" suffix appears only when a timetabled time exists; otherwise
                    // the null from `let` becomes an empty string.
                    val was = sched?.let { " (was $it)" }.orEmpty()
                    parts += "$delay min late$was"
                }
                // A blank platform string is skipped, the same as a missing one.
                if (!platform.isNullOrBlank()) parts += "Platform $platform"
                // A departure without realtime data is marked "Timetable" only when it is not
                // cancelled.
                if (!realtime && !canceled) parts += "Timetable"
                alerts.forEach { parts += it.title }
                // With no parts at all, the result is null rather than an empty string.
                return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
            }

        val whenText: String
            get() {
                // Cancellation is checked before the minutes, so a cancelled departure due at 0
                // min still reads "Cancelled".
                if (canceled) return "Cancelled"
                // Zero or negative minutes read "Now"; 5 reads "5 min".
                if (inMin <= 0) return "Now"
                return "$inMin min"
            }
    }

    data class Alerts(
        val ready: Boolean,
        val area: String?,
        val updated: String?,
        val list: List<Alert>,
        val total: Int,
    ) {
        /**
         * `mine` and `rest` split `list` by the `mine` flag and keep the original order. Both are
         * filtered again on every access.
         */
        val mine: List<Alert> get() = list.filter { it.mine }
        val rest: List<Alert> get() = list.filter { !it.mine }
    }

    /** One disruption notice. */
    data class Alert(
        val id: String,
        val title: String,
        val text: String,
        val kind: String?,
        val tone: String?,
        val label: String?,
        val mine: Boolean,
        val from: String?,
        val to: String?,
        val url: String?,
        val translation: Translation?,
    ) {
        data class Translation(val title: String, val text: String, val fromName: String?)

        /** The notice's URL, only when it is an `https` link. */
        val link: String? get() = url?.takeIf { it.lowercase().startsWith("https://") }

        /** Human effective period, or null when neither end is known. */
        val period: String?
            get() = when {
                // The ends are joined with an en dash, so from "Mon" and to "Fri" gives "Mon –
                // Fri".
                from != null && to != null -> "$from \u2013 $to"
                from != null -> "From $from"
                to != null -> "Until $to"
                else -> null
            }
    }

    data class Bikes(
        val on: Boolean,
        val radius: Int?,
        val updated: String?,
        val operators: List<Operator>,
    )

    data class Operator(
        val name: String,
        val stations: List<BikeStation>,
        val nearest: Place?,
        val error: String?,
    )

    data class BikeStation(
        val name: String,
        val dist: Double?,
        val bikes: Int?,
        val docks: Int?,
        val open: Boolean,
    )

    data class Place(val name: String, val dist: Double?)

    companion object {
        /** Read `alerts` that are either `{title,text}` objects or bare strings. */
        private fun stopAlerts(raw: Any?): List<StopAlert> {
            // Input that is not a list gives an empty result. Items that are neither strings nor
            // maps are dropped.
            val list = raw as? List<*> ?: return emptyList()
            return list.mapNotNull { item ->
                when (item) {
                    is String -> StopAlert(item, "")
                    is Map<*, *> -> {
                        // The cast does not check key types; values are then read by name through
                        // `str`.
                        @Suppress("UNCHECKED_CAST")
                        val m = item as Map<String, Any?>
                        val title = m.str("title").orEmpty()
                        val text = m.str("text").orEmpty()
                        // A map item with neither title nor text is dropped. A bare string item is
                        // kept even when it is empty, with an empty text.
                        if (title.isEmpty() && text.isEmpty()) null else StopAlert(title, text)
                    }
                    else -> null
                }
            }
        }

        /**
         * Entry point that turns the decoded top-level map into a `Surrounding`. Each section is
         * built on its own and passed to the constructor at the end.
         */
        fun from(j: Map<String, Any?>): Surrounding {
            // Each stop's alerts and each departure's alerts go through `stopAlerts`, so both
            // accept objects or bare strings.
            val transit = j.obj("transit")?.let { t ->
                Transit(
                    ready = t.bool("ready") ?: false,
                    updated = t.str("updated"),
                    stale = t.bool("stale") ?: false,
                    stops = t.objects("stops").map { s ->
                        Stop(
                            name = s.str("name").orEmpty(),
                            slug = s.str("slug"),
                            error = s.str("error"),
                            alerts = stopAlerts(s["alerts"]),
                            deps = s.objects("deps").map { d ->
                                Departure(
                                    line = d.str("line").orEmpty(),
                                    mode = d.str("mode"),
                                    to = d.str("to"),
                                    at = d.str("at").orEmpty(),
                                    atTs = d.double("atTs"),
                                    sched = d.str("sched"),
                                    inMin = d.int("inMin") ?: 0,
                                    delay = d.int("delay") ?: 0,
                                    canceled = d.bool("canceled") ?: false,
                                    realtime = d.bool("realtime") ?: false,
                                    platform = d.str("platform"),
                                    alerts = stopAlerts(d["alerts"]),
                                )
                            },
                        )
                    },
                )
            }

            // Each raw notice becomes an `Alert`; `total` for the section is settled after the
            // list is built.
            val alerts = j.obj("alerts")?.let { a ->
                val list = a.objects("list").map { r ->
                    val title = r.str("title").orEmpty()
                    // A missing title or text becomes an empty string, which also feeds into the
                    // fallback id below.
                    val text = r.str("text").orEmpty()
                    // Without a usable id, build one from the title and text.
                    val id = r.str("id")?.takeIf { it.isNotBlank() } ?: "$title|$text"
                    val tr = r.obj("translation")?.let {
                        val trTitle = it.str("title").orEmpty()
                        // A translation object whose title and text are both empty counts as no
                        // translation.
                        if (trTitle.isEmpty() && it.str("text").isNullOrEmpty()) {
                            null
                        } else {
                            // An untranslated title falls back to the original one.
                            Alert.Translation(
                                trTitle.ifEmpty { title },
                                it.str("text").orEmpty(),
                                it.str("fromName"),
                            )
                        }
                    }
                    Alert(
                        id = id,
                        title = title,
                        text = text,
                        kind = r.str("kind"),
                        tone = r.str("tone"),
                        label = r.str("label"),
                        mine = r.bool("mine") ?: false,
                        from = r.str("from"),
                        to = r.str("to"),
                        url = r.str("url"),
                        translation = tr,
                    )
                }
                // `total` is the supplied count when present and falls back to the number of
                // parsed notices, so it can differ from `list.size`.
                Alerts(
                    ready = a.bool("ready") ?: false,
                    area = a.str("area"),
                    updated = a.str("updated"),
                    list = list,
                    total = a.int("total") ?: list.size,
                )
            }

            // An operator's `nearest` place is built only when its object exists, and a station's
            // `open` flag becomes true when it reads as null.
            val bikes = j.obj("bikes")?.let { b ->
                Bikes(
                    on = b.bool("on") ?: false,
                    radius = b.int("radius"),
                    updated = b.str("updated"),
                    operators = b.objects("operators").map { o ->
                        Operator(
                            name = o.str("name").orEmpty(),
                            error = o.str("error"),
                            nearest = o.obj("nearest")?.let { n -> Place(n.str("name").orEmpty(), n.double("dist")) },
                            stations = o.objects("stations").map { st ->
                                BikeStation(
                                    name = st.str("name").orEmpty(),
                                    dist = st.double("dist"),
                                    bikes = st.int("bikes"),
                                    docks = st.int("docks"),
                                    open = st.bool("open") ?: true,
                                )
                            },
                        )
                    },
                )
            }

            // `scooterNote` is null when either the `scooters` object or its `note` is missing.
            return Surrounding(
                on = j.bool("on") ?: false,
                transit = transit,
                alerts = alerts,
                bikes = bikes,
                scooterNote = j.obj("scooters")?.str("note"),
                attribution = j.str("attribution"),
            )
        }

        /** Under 1 km, metres rounded to the nearest 10; otherwise kilometres with one decimal. */
        fun distanceText(metres: Double?): String? {
            // A null input gives null output.
            if (metres == null) return null
            // The value is rounded to the nearest ten metres: 347 gives 34.7, which rounds to 35
            // and shows "350 m". Values from 995 up to 999 round to "1000 m".
            if (metres < 1000) return "${(metres / 10).let { Math.round(it) * 10 }} m"
            // Formatting uses `Locale.US`, so the decimal separator is always a dot: 2340 gives
            // "2.3 km".
            return "%.1f km".format(Locale.US, metres / 1000)
        }
    }
}
