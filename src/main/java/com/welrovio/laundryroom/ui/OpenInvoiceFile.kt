/*
 * Opens an invoice's attached file through openPdf, if it has one.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import com.welrovio.laundryroom.data.Invoice
import com.welrovio.laundryroom.store.AppStore

internal suspend fun openInvoiceFile(store: AppStore, x: Invoice, ctx: Context) {
    val path = x.file ?: return
    // Without a stored fileName, invoice.pdf is passed as the name.
    val file = store.invoiceFile(path, x.fileName ?: "invoice.pdf")
    if (file != null) openPdf(store, ctx, file)
}
