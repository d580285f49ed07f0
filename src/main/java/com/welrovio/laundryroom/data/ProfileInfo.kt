/*
 * Turns a server response map into an immutable snapshot of the user's own profile, its per-field
 * visibility settings and the editor schema. The schema lists the fields, contact kinds,
 * languages, colors, status presets and limits the editor offers. The companion's from reads the
 * top-level "profile", "schema", "privacy", "preview" and "photos" objects. It puts empty
 * collections, empty strings or fixed defaults in place of anything absent or of the wrong type,
 * so a partial response still yields a complete object. vis and Schema.label then answer lookups
 * by field key, where contact fields carry a "c:" prefix.
 */
package com.welrovio.laundryroom.data

/** 내 드레스 정보 + 선언(프라이버시) 상태. */
data class ProfileInfo(
    val on: Boolean,                  // 자기 드레스(프로필) 켬/끔 — 끄면 다들 안 보게
    val name: String,
    val nickname: String,
    val bio: String,
    val langs: List<String>,
    val interests: List<String>,
    val study: String,
    val birthday: String,             // 없으면 ""
    val birthdayShow: Boolean,
    val avatar: Avatar,
    val avatarEmoji: String?,
    val avatarColor: String?,
    val avatarHidden: Boolean,        // 서버: avatar.hidden
    val avatarPending: Boolean,
    val pendingUrl: String?,
    val status: PersonStatus?,
    val contacts: Map<String, String>,
    val privacy: Map<String, String>,        // 필드 키(c:* 포함) → 공개 범위
    val preview: MemberCard?,
    // 서버에서 받은 에디터 스키마
    val schema: Schema,
    /** 커스텀 상태 사진 가용 여부. */
    val photosAllowed: Boolean,
    val photosMessage: String?,
    val photoMaxBytes: Int,          // 서버가 내린 상태 사진 용량 한도 — 없으면 300KB
) {
    /** 설정이 없으면 연락처(c:*)는 "none", 나머지는 "floor". */
    fun vis(field: String): String = privacy[field] ?: if (field.startsWith("c:")) "none" else "floor"

    data class Option(val key: String, val label: String)
    data class Field(val key: String, val label: String)
    /**
     * In from, emoji falls back to "", label falls back to key, and dates and custom default to
     * false.
     */
    data class Preset(val key: String, val emoji: String, val label: String, val dates: Boolean, val custom: Boolean, val note: String?)
    data class Schema(
        val fields: List<Field>,
        val contacts: List<Option>,
        val langs: List<Option>,
        val colors: List<String>,
        val statuses: List<Preset>,
        val vis: List<Option>,
        val max: Map<String, Int>,         // 필드 키 → 상한
        val interestsMax: Int,             // 관심사 상한
    ) {
        /**
         * Contact options are stored without the prefix, so "c:phone" matches the option whose key
         * is "phone"; an unknown key is returned as its own label.
         */
        fun label(field: String): String =
            if (field.startsWith("c:")) contacts.find { "c:${it.key}" == field }?.label ?: field
            else fields.find { it.key == field }?.label ?: field
        /**
         * Only keys the server listed under "max" override the caller's default.
         */
        fun maxOf(key: String, default: Int): Int = max[key] ?: default
    }

    companion object {
        /**
         * Yields an empty list when the map or key is missing or the value is not a list, and
         * drops any non-string elements.
         */
        private fun strs(j: Map<String, Any?>?, key: String) = j?.get(key)?.let { it as? List<*> }?.mapNotNull { it as? String } ?: emptyList()

        /**
         * Entries without a string "key" are skipped, and a missing label falls back to the key.
         */
        private fun options(j: Map<String, Any?>, key: String): List<Option> =
            j.objects(key).mapNotNull { o -> o.str("key")?.let { Option(it, o.str("label") ?: it) } }

        fun from(j: Map<String, Any?>): ProfileInfo {
            // A missing profile object becomes an empty map, so every profile field takes its
            // default: empty text, empty lists, and birthdayShow true.
            val p = j.obj("profile") ?: emptyMap()
            val s = j.obj("schema") ?: emptyMap()    // 없으면 빈 스키마로 버틴다
            // When avatar is absent, emoji, color and pendingUrl stay null, and hidden and pending
            // become false.
            val av = p.obj("avatar")
            // Without "photos", custom status photos are off and the size limit is 307_200 bytes,
            // which is 300 × 1024.
            val ph = j.obj("photos")
            // In contacts, privacy and max, entries whose value has the wrong type are dropped
            // rather than failing the parse. "on" defaults to true and interestsMax defaults to 8.
            return ProfileInfo(
                on = j.bool("on") ?: true, name = p.str("name") ?: "", nickname = p.str("nickname") ?: "",
                bio = p.str("bio") ?: "", langs = strs(p, "langs"), interests = strs(p, "interests"),
                study = p.str("study") ?: "", birthday = p.str("birthday") ?: "", birthdayShow = p.bool("birthdayShow") ?: true,
                avatar = Avatar.from(av),
                avatarEmoji = av?.str("emoji"), avatarColor = av?.str("color"),
                avatarHidden = av?.bool("hidden") ?: false, avatarPending = av?.bool("pending") ?: false,
                pendingUrl = av?.str("pendingUrl"),
                status = PersonStatus.from(p.obj("status")),
                contacts = p.obj("contacts")?.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }?.toMap() ?: emptyMap(),
                privacy = j.obj("privacy")?.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }?.toMap() ?: emptyMap(),
                preview = j.obj("preview")?.let { MemberCard.from(it) },
                schema = Schema(
                    fields = s.objects("fields").mapNotNull { o -> o.str("key")?.let { Field(it, o.str("label") ?: it) } },
                    contacts = options(s, "contacts"), langs = options(s, "langs"),
                    colors = strs(s, "colors"),
                    statuses = s.objects("statuses").mapNotNull { o ->
                        o.str("key")?.let { Preset(it, o.str("emoji") ?: "", o.str("label") ?: it, o.bool("dates") ?: false, o.bool("custom") ?: false, o.str("note")) }
                    },
                    vis = options(s, "vis"),
                    max = s.obj("max")?.mapNotNull { (k, v) -> (v as? Number)?.let { k to it.toInt() } }?.toMap() ?: emptyMap(),
                    interestsMax = s.int("interestsMax") ?: 8,
                ),
                photosAllowed = ph?.bool("allowed") ?: false,
                photosMessage = ph?.str("message"),
                photoMaxBytes = ph?.int("maxBytes") ?: 307_200,
            )
        }
    }
}
