/*
 * Reads invoice list status flags and invoices from a loosely typed map.
 */
package com.welrovio.laundryroom.data

data class HousingInvoiceList(
    val notInUse: Boolean,
    val keyReady: Boolean,
    val unmatched: Int,
    val invoices: List<Invoice>
) {
    companion object {
        /**
         * A missing keyReady counts as true. Invoices for which Invoice.from returns null are
         * dropped.
         */
        fun from(j: Map<String, Any?>): HousingInvoiceList = HousingInvoiceList(
            bool(j, "notInUse") ?: false, bool(j, "keyReady") ?: true, int(j, "unmatched") ?: 0,
            objects(j, "invoices").mapNotNull { Invoice.from(it) }
        )
    }
}
