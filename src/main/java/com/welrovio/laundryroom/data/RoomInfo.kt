package com.welrovio.laundryroom.data

// Room status; "reservation" marks a reservation-only room.
data class RoomInfo(val status: String, val walkin: List<String>) {
    val isReservationOnly get() = status == "reservation"
    /**
     * Null when the JSON has no status string.
     */
    companion object { fun from(j: JsonMap) = j.str("status")?.let { RoomInfo(it, j.strings("walkin")) } }
}
