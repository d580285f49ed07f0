package com.welrovio.laundryroom.data

/** Whether a pick has been made, and the people to choose from; entries without an id are skipped. */
data class RaPicker(val picked: Boolean, val people: List<Person>) {
    data class Person(val id: String, val name: String, val room: String?, val admin: Boolean, val ra: Boolean)
    companion object {
        /**
         * Missing picked, admin or ra flags read as false; a missing name becomes empty, while
         * room stays null.
         */
        fun from(j: JsonMap) = RaPicker(
            picked = j.bool("picked") ?: false,
            people = j.objects("people").mapNotNull { p ->
                Person(p.str("id") ?: return@mapNotNull null, p.str("name") ?: "",
                    p.str("room"),
                    p.bool("admin") ?: false, p.bool("ra") ?: false)
            })
    }
}
