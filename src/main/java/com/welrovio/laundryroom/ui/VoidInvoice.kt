/*
 * Asks the server to void an invoice and calls onChanged only when it answers ok.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.Invoice
import com.welrovio.laundryroom.store.AppStore

internal suspend fun voidInvoice(store: AppStore, x: Invoice, onChanged: () -> Unit) {
    val r = store.act("/api/housing/invoices", mapOf("action" to "void", "id" to x.id))
    if (r?.ok == true) onChanged()
}
