package com.welrovio.laundryroom.data

/** The numbers of open and overdue invoices, with the payment page. */
data class InvoiceCounts(val open: Int, val overdue: Int, val payUrl: String?) {
    companion object {
        /**
         * Absent counts read as 0. An absent payUrl stays null.
         */
        fun from(j: Map<String, Any?>): InvoiceCounts =
            InvoiceCounts(
                open = j.int("open") ?: 0,
                overdue = j.int("overdue") ?: 0,
                payUrl = j.str("payUrl"),
            )
    }
}
