package com.welrovio.laundryroom.data

/**
 * Profile summary: your own avatar, status and nickname, the member count and how many joined
 * this week, the optional faces list and today's birthdays.
 */
data class ProfilesPeek(
    val myAvatar: Avatar?,
    val myStatus: PersonStatus?,
    val myNickname: String?,
    val count: Int,
    /** Members who joined in the last seven days. */
    val weekly: Int,
    /** Null when the server sent no faces list. */
    val faces: List<Face>?,
    val birthdays: List<BdayPerson>,
) {
    data class Face(val id: String, val name: String, val avatar: Avatar)

    /** Someone whose birthday is today; [me] when it is your own, which gets no wish to send. */
    data class BdayPerson(val id: String, val name: String, val me: Boolean)

    companion object {
        fun from(j: JsonMap): ProfilesPeek {
            val me = j.obj("me")
            // A missing "me" object leaves avatar, status and nickname all null, and a missing
            // count reads as 0.
            val myAvatar = me?.let { Avatar.from(it.obj("avatar")) }
            val status = PersonStatus.from(me?.let { it.obj("status") })
            val myNickname = me?.str("nickname")
            val count = j.int("count") ?: 0
            val weekly = j.int("weekly") ?: 0

            // Faces are decoded only when the server attached a list; entries without an id are skipped.
            val faces = if (j["faces"] is List<*>) j.objects("faces").mapNotNull { f ->
                val id = f.str("id") ?: return@mapNotNull null
                Face(id, f.str("name").orEmpty(), Avatar.from(f.obj("avatar")))
            } else null
            // Unlike faces, birthdays never stay null: a missing list gives an empty one, and
            // entries without an id are skipped.
            val birthdays = j.objects("birthdays").mapNotNull { b ->
                val id = b.str("id") ?: return@mapNotNull null
                BdayPerson(id, b.str("name").orEmpty(), b.bool("me") ?: false)
            }

            return ProfilesPeek(myAvatar, status, myNickname, count, weekly, faces, birthdays)
        }
    }
}
