/*
 * Toggles an invoice between paid and open on the server, then notifies the caller.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Invoice
import com.welrovio.laundryroom.store.AppStore

internal suspend fun setInvoiceStatus(store: AppStore, x: Invoice, onChanged: () -> Unit) {
    // Paid becomes open; every other status becomes paid.
    val r = store.act(
        "/api/housing/invoices",
        mapOf("action" to "status", "id" to x.id, "status" to if (x.status == "paid") "open" else "paid"),
    )
    if (r?.ok == true) onChanged()
}
