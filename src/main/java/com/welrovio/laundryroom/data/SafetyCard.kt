package com.welrovio.laundryroom.data

/**
 * The safety card: the emergency number, the urgent and non-urgent contacts, and the RAs.
 */
data class SafetyCard(
    val emergency: SafetyNumber,
    val contacts: List<SafetyNumber>,
    val nonUrgent: List<SafetyNumber>,
    val note: String,
    val ras: List<SafetyRa>,
    val canAlert: Boolean,
    /** Category choices for an alert. */
    val reasons: List<SafetyChoice>,
    /** The urgent alert state, if sent. */
    val alerts: UrgentMine?,
    /** The broadcast open right now, if any. */
    val broadcast: Broadcast?,
    val canBroadcast: Boolean,
    /** Templates a broadcast is posted from. */
    val templates: List<SafetyChoice>,
    val isPublic: Boolean,
    val canPickRas: Boolean = false,
    val rasPicked: Boolean = false,
) {
    /** The security contact with a phone number; falls back to the first contact that has a
     *  phone number. */
    val security: SafetyNumber?
        get() = contacts.firstOrNull { it.preset == "mau_security" && it.phone != null }
            ?: contacts.firstOrNull { it.phone != null }

    companion object {
        fun from(j: Map<String, Any?>): SafetyCard? {
            // The emergency number is the only required part. If it is absent or SafetyNumber.from
            // rejects it, there is no card at all.
            val em = j.obj("emergency")?.let { SafetyNumber.from(it) } ?: return null
            // Nothing below can fail the card. List entries whose parser returns null are dropped,
            // and missing flags default to false, so permissions stay off. isPublic reads the key
            // "public".
            return SafetyCard(
                emergency = em,
                contacts = j.objects("contacts").mapNotNull { SafetyNumber.from(it) },
                nonUrgent = j.objects("nonUrgent").mapNotNull { SafetyNumber.from(it) },
                note = j.str("note") ?: "If someone's life is in danger, call 112 first.",
                ras = j.objects("ras").mapNotNull { SafetyRa.from(it) },
                canAlert = j.bool("canAlert") ?: false,
                reasons = j.objects("reasons").mapNotNull { SafetyChoice.from(it) },
                alerts = j.obj("alerts")?.let { UrgentMine.from(it) },
                broadcast = j.obj("broadcast")?.let { Broadcast.from(it) },
                canBroadcast = j.bool("canBroadcast") ?: false,
                templates = j.objects("templates").mapNotNull { SafetyChoice.from(it) },
                isPublic = j.bool("public") ?: false,
                canPickRas = j.bool("canPickRas") ?: false,
                rasPicked = j.bool("rasPicked") ?: false,
            )
        }
    }
}
