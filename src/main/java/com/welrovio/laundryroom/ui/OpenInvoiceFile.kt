package com.welrovio.laundryroom.ui

import android.content.Context
import com.welrovio.laundryroom.data.Invoice
import com.welrovio.laundryroom.store.AppStore

private suspend fun openInvoiceFile(store: AppStore, x: Invoice, ctx: Context) {
    // A default name is used when the invoice has none.
    val file = store.invoiceFile(x.file, x.fileName ?: "invoice.pdf")
    if (file != null) openPdf(store, ctx, file)
}
