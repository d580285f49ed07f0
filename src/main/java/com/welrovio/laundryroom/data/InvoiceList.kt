/*
 * Builds the resident's invoice list from one decoded map, turning each "invoices" entry into an
 * Invoice with Invoice.from.
 */
package com.welrovio.laundryroom.data

/** The resident's invoices together with their open and overdue counts. */
data class InvoiceList(
    val invoices: List<Invoice>,
    val open: Int,
    val overdue: Int,
    val payUrl: String?,
) {
    companion object {
        /**
         * Entries without an integer "id" are dropped. The open and overdue counts are read
         * straight from the map rather than counted from the list, and default to 0 when absent.
         */
        fun from(j: Map<String, Any?>): InvoiceList =
            InvoiceList(
                invoices = j.objects("invoices").mapNotNull { Invoice.from(it) },
                open = j.int("open") ?: 0,
                overdue = j.int("overdue") ?: 0,
                payUrl = j.str("payUrl"),
            )
    }
}
