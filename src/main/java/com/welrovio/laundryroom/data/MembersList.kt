/*
 * Turns a members response map into parsed member cards and groups, silently dropping entries that
 * cannot be parsed; hidden defaults to false.
 */
package com.welrovio.laundryroom.data

/** Members list response. */
data class MembersList(
    val members: List<MemberCard>,
    val groups: List<Group>,
    val hidden: Boolean,
    val message: String?,
) {
    data class Group(val id: Int?, val name: String)

    companion object {
        /**
         * Groups lacking a string name are skipped, while a missing id is kept as null.
         */
        fun from(j: Map<String, Any?>): MembersList = MembersList(
            members = j.objects("members").mapNotNull(MemberCard::from),
            groups = j.objects("groups").mapNotNull { it.str("name")?.let { n -> Group(it.int("id"), n) } },
            hidden = j.bool("hidden") ?: false,
            message = j.str("message"),
        )
    }
}
