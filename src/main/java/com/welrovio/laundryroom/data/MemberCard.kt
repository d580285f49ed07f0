/*
 * Builds a member card from a decoded key-value map, rejecting any entry without a string id and
 * otherwise filling gaps: absent flags become false, absent lists become empty and an absent name
 * becomes an empty string. The derived properties are getters, so they are recomputed from the
 * stored fields on each access and stay consistent with copies made through the data class.
 */
package com.welrovio.laundryroom.data

/** A member in the members directory. */
data class MemberCard(
    val id: String,
    val name: String,
    val avatar: Avatar,
    val admin: Boolean,
    val me: Boolean,
    val blocked: Boolean,
    val nickname: String?,
    val bio: String?,
    val langs: List<String>,
    val interests: List<String>,
    val study: String?,
    val birthday: String?,
    val birthdayToday: Boolean,
    val status: PersonStatus?,
    val contacts: List<Contact>,
    val group: String?,
    val groupId: Int?,
    val floorStatus: String?,
    val room: String?,
) {
    /**
     * Only the exact string "verified" counts; a null or any other floor status, including one
     * differing only in case, yields false.
     */
    val verified: Boolean get() = floorStatus == "verified"
    /**
     * A status counts only when its kind is "custom"; langs and contacts are not considered here,
     * unlike in hasMore.
     */
    val hasProfileText: Boolean get() = nickname != null || bio != null || study != null || interests.isNotEmpty() || status?.kind == "custom"
    /**
     * Nickname and status are left out, so a card with only a nickname has profile text but
     * nothing more.
     */
    val hasMore: Boolean get() = bio != null || study != null || langs.isNotEmpty() || interests.isNotEmpty() || contacts.isNotEmpty() || birthday != null

    /** A contact shown on a member card; `href` may be null. */
    data class Contact(val key: String, val label: String, val value: String, val href: String?)

    companion object {
        /**
         * Non-string elements are dropped, so ["en", 3, null] gives ["en"]; a missing or non-list
         * value gives an empty list.
         */
        private fun strs(j: Map<String, Any?>, key: String): List<String> =
            (j[key] as? List<*>)?.mapNotNull { it as? String } ?: emptyList()

        fun from(j: Map<String, Any?>): MemberCard? {
            // Without an id the whole entry is discarded rather than built with a placeholder.
            val id = j.str("id") ?: return null
            return MemberCard(
                id = id,
                name = j.str("name").orEmpty(),
                avatar = Avatar.from(j.obj("avatar")),
                admin = j.bool("admin") ?: false,
                me = j.bool("me") ?: false,
                blocked = j.bool("blocked") ?: false,
                nickname = j.str("nickname"),
                bio = j.str("bio"),
                langs = strs(j, "langs"),
                interests = strs(j, "interests"),
                study = j.str("study"),
                birthday = j.str("birthday"),
                birthdayToday = j.bool("birthdayToday") ?: false,
                status = PersonStatus.from(j.obj("status")),
                contacts = j.objects("contacts").mapNotNull { c ->
                    val key = c.str("key") ?: return@mapNotNull null
                    // A contact without a string key is skipped; a missing label falls back to the
                    // key, so {key: "email"} gives label "email" and an empty value.
                    Contact(key, c.str("label") ?: key, c.str("value").orEmpty(), c.str("href"))
                },
                group = j.str("group"),
                groupId = j.int("groupId"),
                floorStatus = j.str("floorStatus"),
                room = j.str("room"),
            )
        }
    }
}
