package com.welrovio.laundryroom.data

/**
 * The Resident Advisor for a floor, with the contact options the server sent.
 */
data class SafetyRa(
    val id: String,
    val name: String,
    val avatar: Avatar?,
    val me: Boolean,
    /** Contact options; [phone] picks the phone entry that has a link. */
    val contacts: List<Contact>,
) {
    /**
     * Only a "phone" entry that carries a link counts; a "phone" entry without href is skipped.
     */
    val phone: Contact? get() = contacts.firstOrNull { it.key == "phone" && it.href != null }

    data class Contact(val key: String, val label: String, val value: String, val href: String?)

    companion object {
        fun from(json: Map<String, Any?>): SafetyRa? {
            // A missing id drops the whole RA; a missing name falls back to "RA".
            return SafetyRa(
                id = json.str("id") ?: return null,
                name = json.str("name") ?: "RA",
                avatar = json.obj("avatar")?.let { Avatar.from(it) },
                me = json.bool("me") ?: false,
                contacts = json.objects("contacts").mapNotNull {
                    val key = it.str("key") ?: return@mapNotNull null
                    // Entries without key or value are dropped; a missing label becomes an empty
                    // string.
                    Contact(key, it.str("label") ?: "", it.str("value") ?: return@mapNotNull null, it.str("href"))
                },
            )
        }
    }
}
