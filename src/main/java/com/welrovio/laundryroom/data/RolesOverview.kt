/*
 * Builds a role-management snapshot from a parsed JSON map, with nested types for individual
 * grants and log entries. The single factory fills every field, turning absent values into
 * defaults rather than failing, and drops list items it cannot key.
 */
package com.welrovio.laundryroom.data

// Role keys like "lead"/"floor"/"building"/"housing"/"developer" with display names.
// `scopes` maps each role to (key, label) pairs; a missing label falls back to the key.
data class RolesOverview(
    val rank: Int, val rankName: String, val grants: List<Grant>,
    val canGrant: List<String>, val scopes: Map<String, List<Pair<String, String>>>,
    val people: List<Pair<String, String>>, val canClaim: Boolean, val log: List<Entry>,
) {
    /**
     * Only id, at and by stay nullable. from() turns a null me or canRevoke into false and null
     * text fields into empty strings.
     */
    data class Grant(val id: Int?, val uid: String, val name: String, val role: String, val roleName: String,
                     val scope: String, val scopeName: String, val at: String?, val by: String?, val me: Boolean, val canRevoke: Boolean)
    /**
     * Only detail may be null. A null at, by or action becomes an empty string in from().
     */
    data class Entry(val at: String, val by: String, val action: String, val detail: String?)
    companion object {
        /**
         * Unknown keys get their first character uppercased, so "janitor" becomes "Janitor" and ""
         * stays "".
         */
        fun roleName(role: String) = when (role) { "lead" -> "Lead"; "floor" -> "Floor admin"; "building" -> "Building admin"; "housing" -> "Housing staff"; "developer" -> "Developer"; else -> role.replaceFirstChar { it.uppercase() } }
        /**
         * A null rank becomes 0 and rankName becomes "resident". People without a uid are skipped,
         * and a missing name falls back to the uid.
         */
        fun from(j: JsonMap) = RolesOverview(
            rank = j.int("rank") ?: 0, rankName = j.str("rankName") ?: "resident",
            grants = j.objects("grants").mapNotNull { g -> val uid = g.str("uid") ?: return@mapNotNull null
                // A grant is kept only when it has a uid. Its roleName is taken as read, not
                // derived through roleName().
                Grant(g.int("id"), uid, g.str("name") ?: "", g.str("role") ?: "", g.str("roleName") ?: "", g.str("scope") ?: "", g.str("scopeName") ?: "",
                    g.str("at"), g.str("by"), g.bool("me") ?: false, g.bool("canRevoke") ?: false) },
            canGrant = (j["canGrant"] as? List<*>)?.mapNotNull { it as? String } ?: emptyList(),
            scopes = j.obj("scopes")?.mapValues { (_, v) -> (v as? List<*>)?.mapNotNull { e -> (e as? List<*>)?.let { p -> val k = p.getOrNull(0) as? String ?: return@mapNotNull null; val l = p.getOrNull(1) as? String ?: k; k to l } } ?: emptyList() } ?: emptyMap(),
            people = j.objects("people").mapNotNull { p -> val uid = p.str("uid") ?: return@mapNotNull null; uid to (p.str("name") ?: uid) },
            canClaim = j.bool("canClaim") ?: false,
            log = j.objects("log").map { e -> Entry(e.str("at") ?: "", e.str("by") ?: "", e.str("action") ?: "", e.str("detail")) },
        )
    }
}
