package com.welrovio.laundryroom.data

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.math.roundToLong

/**
 * The hall's wall clock: turns the server's local day keys and `HH:MM`
 * times into epoch millis in one resolved zone.
 */
class ServerClock(val zone: ZoneId) {

    /** Epoch millis for [dayKey] at [hhmm] in [zone]; null if unparseable. */
    fun millis(dayKey: String, hhmm: String): Long? =
        localDateTime(dayKey, hhmm)?.atZone(zone)?.toInstant()?.toEpochMilli()

    companion object {
        /** The first candidate zone tried when the server didn't name one. */
        const val DEFAULT_ZONE = "Europe/Stockholm"

        /**
         * Resolves the clock from the server's local components of "now"
         * (`todayKey` + `now`). An explicit [zoneId] wins; otherwise the first
         * candidate zone matching the server's time at [referenceMs] is used,
         * and failing that a derived fixed offset.
         */
        fun resolve(
            todayKey: String,
            now: String,
            zoneId: String? = null,
            referenceMs: Long = System.currentTimeMillis(),
        ): ServerClock {
            zone(zoneId)?.let { return ServerClock(it) }

            // The system default is always present, so the list is never empty and first() cannot
            // fail.
            val candidates = listOfNotNull(zone(DEFAULT_ZONE), ZoneId.systemDefault())
            // Reading the server's wall time as UTC makes its difference from the real epoch equal
            // to the server's offset.
            val localNowEpoch = localDateTime(todayKey, now)?.toEpochSecond(ZoneOffset.UTC)
                // Unparseable server time: fall back to the first candidate zone.
                ?: return ServerClock(candidates.first())

            // First candidate whose current offset matches the server's wall
            // clock within 150 seconds wins.
            val reference = Instant.ofEpochMilli(referenceMs)
            for (candidate in candidates) {
                val offset = candidate.rules.getOffset(reference).totalSeconds
                // With an offset of 3600, epoch 1000 reads 4600 on the wall. The 150 seconds
                // absorb the dropped seconds of HH:MM plus some drift.
                if (Math.abs(reference.epochSecond + offset - localNowEpoch) <= 150) {
                    return ServerClock(candidate)
                }
            }
            // No candidate matches: derive the offset from the reference time,
            // rounded to 15 minutes and clamped to ±18 hours.
            val derivedSeconds = localNowEpoch - reference.epochSecond
            // A difference of 7190 s gives 7.99 × 900, which rounds to 7200 (+02:00). ZoneOffset
            // rejects anything beyond ±18 h.
            val rounded = ((derivedSeconds / 900.0).roundToLong() * 900).toInt()
                .coerceIn(-64_800, 64_800)
            return ServerClock(ZoneOffset.ofTotalSeconds(rounded))
        }

        // A blank or invalid id gives null instead of throwing, so a bad explicit zoneId falls
        // through to matching.
        private fun zone(id: String?): ZoneId? = try {
            id?.takeIf { it.isNotBlank() }?.let { ZoneId.of(it) }
        } catch (e: Exception) {
            null
        }

        private fun localDateTime(dayKey: String, hhmm: String): LocalDateTime? {
            // Non-numeric parts are dropped, so a bad part shrinks the list and fails the size
            // check.
            val date = dayKey.split("-").mapNotNull { it.toIntOrNull() }
            val time = hhmm.split(":").mapNotNull { it.toIntOrNull() }
            if (date.size != 3 || time.size < 2) return null
            return try {
                // Hours and minutes are added rather than validated, so "24:00" rolls into the
                // next day. An invalid month or day throws, which gives null.
                LocalDateTime.of(date[0], date[1], date[2], 0, 0)
                    .plusHours(time[0].toLong())
                    .plusMinutes(time[1].toLong())
            } catch (e: Exception) {
                null
            }
        }
    }
}
