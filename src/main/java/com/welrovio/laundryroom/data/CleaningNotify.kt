/*
 * Builds a CleaningNotify from a parsed JSON map and fills in defaults when fields are missing:
 * false for both flags, 300 for max and null for left. Groups without an integer id and pending
 * entries without text are dropped, and a missing group name becomes an empty string.
 */
package com.welrovio.laundryroom.data

data class CleaningNotify(
    val groups: List<Pair<Int, String>>,   // [groupId, groupName]
    val floorDirect: Boolean,
    val admin: Boolean,
    val left: Int?,
    val max: Int,
    val myPending: List<String>,
) {
    companion object {
        fun from(j: JsonMap): CleaningNotify = CleaningNotify(
            groups = objects(j, "groups").mapNotNull { o -> Pair(int(o, "id") ?: return@mapNotNull null, str(o, "name") ?: "") },
            floorDirect = bool(j, "floorDirect") ?: false,
            admin = bool(j, "admin") ?: false,
            left = int(j, "left"),
            max = int(j, "max") ?: 300,
            myPending = objects(j, "myPending").mapNotNull { str(it, "text") },
        )
    }
}
