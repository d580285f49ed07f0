package com.welrovio.laundryroom.data

/*
 * A bill sent to a resident — rent, deposit, utilities, or similar.
 */

data class Invoice(
    val id: Int,
    val number: String,       // e.g. "INV-2026-0004"
    val period: String?,      // "YYYY-MM", or null when none is recorded
    val kind: String,         // "rent" | "deposit" | "utilities" | "internet" | "cleaning" | "other"
    val kindLabel: String,    // the display label for the kind
    val due: String,
    val dueLabel: String,     // a friendlier date for display
    val status: String,       // "open" | "paid" | "overdue" | "void"
    val amount: String?,
    val currency: String?,
    val note: String?,        // the message accompanying the bill
    val fileName: String?,    // name and location of the invoice's file
    val file: String?,
    val payUrl: String?,      // the payment page, when there is one
    val email: String? = null,
    val resident: String? = null,
    val matched: Boolean = true,
) {
    /** The amount with its currency, ready to print — or an em dash when none is recorded. */
    val money: String
        get() = if (amount != null) "$amount ${currency ?: ""}".trim() else "—"

    /**
     * Any status other than "overdue", "paid" or "void", including unknown values, is labelled
     * "Open".
     */
    val statusLabel: String
        get() = when (status) {
            "overdue" -> "Overdue"
            "paid" -> "Paid"
            "void" -> "Withdrawn"
            else -> "Open"
        }

    /** "Rent · Jan 2026" — the kind plus month, skipping the month when there
     *  is none recorded. */
    val title: String
        get() {
            // A period that isn't a YYYY-MM stamp appears unchanged after the dot.
            val month = if (period != null) " · ${monthLabel(period)}" else ""
            return kindLabel + month
        }

    companion object {
        private val MONTHS = listOf(
            "Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
        )

        /** "2026-01" -> "Jan 2026". Anything that isn't a YYYY-MM stamp is
         *  returned untouched. */
        fun monthLabel(p: String): String {
            // Without a dash the text after it is "", so nothing parses. "2026-01-15" also fails
            // because "01-15" isn't a number.
            val month = p.substringAfter('-', "").toIntOrNull() ?: return p
            // Rejects "2026-00" and "2026-13", keeping the MONTHS index within 0..11.
            if (month !in 1..12) return p
            // Months are 1-based, so "2026-01" takes MONTHS[0] and becomes "Jan 2026".
            return "${MONTHS[month - 1]} ${p.substringBefore('-')}"
        }

        fun from(j: Map<String, Any?>): Invoice? {
            // An entry without an integer id yields null rather than an invoice.
            val id = j.int("id") ?: return null
            // Missing fields fall back to rent, open, or the raw due date. Blank period and note
            // become null.
            return Invoice(
                id = id,
                number = j.str("number") ?: "",
                period = j.str("period")?.takeIf { it.isNotBlank() },
                kind = j.str("kind") ?: "rent",
                kindLabel = j.str("kindLabel") ?: "Rent",
                due = j.str("due") ?: "",
                dueLabel = j.str("dueLabel") ?: j.str("due") ?: "",
                status = j.str("status") ?: "open",
                amount = j.str("amount"),
                currency = j.str("currency"),
                note = j.str("note")?.takeIf { it.isNotBlank() },
                fileName = j.str("fileName"),
                file = j.str("file"),
                payUrl = j.str("payUrl"),
                email = j.str("email"),
                resident = j.str("resident"),
                matched = j.bool("matched") ?: true,
            )
        }
    }
}
