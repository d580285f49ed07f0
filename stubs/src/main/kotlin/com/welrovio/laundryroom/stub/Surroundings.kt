/*
 * Part of the stand-in for the room's HTTP server (see StubServer.kt): the building's surroundings,
 * which the real server fetches from transit and bike-share services. Here the room keeps its
 * stops with their lines' timetables, the disruption notices with the days they run and the bike
 * stations, and `json` works out the next departures and the notices in force on the room's clock.
 */
package com.welrovio.laundryroom.stub

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** A line that leaves a stop every [every] minutes, [offset] minutes past the hour, from [first] to [last] o'clock. */
class Line(val line: String, val mode: String, val to: String, val every: Int, val offset: Int = 0, val first: Int = 5, val last: Int = 24)

class TransitStop(val slug: String, val name: String, val lines: List<Line>)

/** A disruption notice from [from] to [to] (days, inclusive); [mine]: it touches the building's own area. */
class Disruption(val id: String, val title: String, val text: String, val from: LocalDate, val to: LocalDate, val mine: Boolean)

class BikeStation(val operator: String, val name: String, val dist: Int, var bikes: Int, var docks: Int, var open: Boolean = true)

class Surroundings(private val room: Room) {
    /** Whether the room shows its surroundings (the Surrounding tab). */
    var on = false
    var area = "Flogsta"
    val stops = mutableListOf(
        TransitStop("flogsta", "Flogsta", listOf(Line("5", "bus", "Stenhagen", 10, 3), Line("12", "bus", "Centralstationen", 15, 8))),
    )
    val notices = mutableListOf<Disruption>()
    val bikes = mutableListOf(BikeStation("Uppsala Bikes", "Flogsta centrum", 180, 4, 6))

    private val zone get() = room.zone

    /** What the tab shows: each stop's next departures, the notices in force today, the bike stations. */
    fun json(): Obj {
        val now = room.now()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val live = notices.filter { today in it.from..it.to }
        return mapOf(
            "on" to on,
            "transit" to mapOf("ready" to true, "updated" to hm(now), "stale" to false, "stops" to stops.map { s ->
                mapOf("name" to s.name, "slug" to s.slug, "deps" to departures(s, now))
            }),
            "alerts" to mapOf("ready" to true, "area" to area, "updated" to hm(now), "total" to live.size, "list" to live.map {
                mapOf("id" to it.id, "title" to it.title, "text" to it.text, "mine" to it.mine, "from" to it.from.format(DM), "to" to it.to.format(DM))
            }),
            "bikes" to mapOf("on" to bikes.isNotEmpty(), "radius" to 500, "updated" to hm(now), "operators" to bikes.groupBy { it.operator }.map { (name, list) ->
                mapOf("name" to name, "stations" to list.sortedBy { it.dist }.map {
                    mapOf("name" to it.name, "dist" to it.dist, "bikes" to it.bikes, "docks" to it.docks, "open" to it.open)
                })
            }),
            "attribution" to "Timetables: the stub server's own.",
        )
    }

    /** The next [DEPARTURES] departures of [stop]'s lines after [now], soonest first. */
    private fun departures(stop: TransitStop, now: Long): List<Obj> {
        val start = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().atStartOfDay(zone)
        return stop.lines.flatMap { l ->
            (0..1).flatMap { d ->
                (l.first until l.last).flatMap { h -> (l.offset until 60 step l.every).map { m -> l to start.plusDays(d.toLong()).plusHours(h.toLong()).plusMinutes(m.toLong()) } }
            }
        }.filter { it.second.toInstant().toEpochMilli() >= now }.sortedBy { it.second }.take(DEPARTURES).map { (l, at) ->
            val ms = at.toInstant().toEpochMilli()
            mapOf(
                "line" to l.line, "mode" to l.mode, "to" to l.to, "at" to at.format(HM), "atTs" to ms / 1000.0,
                "inMin" to ((ms - now) / Room.MIN).toInt(), "realtime" to false,
            )
        }
    }

    private fun hm(ms: Long) = Instant.ofEpochMilli(ms).atZone(zone).format(HM)

    companion object {
        const val DEPARTURES = 12
        private val HM = DateTimeFormatter.ofPattern("HH:mm")
        private val DM = DateTimeFormatter.ofPattern("d MMM")
    }
}
