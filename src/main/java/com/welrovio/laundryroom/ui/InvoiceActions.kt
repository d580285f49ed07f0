/*
 * Shows one invoice's action buttons in a flow row, chosen by the viewer's staff flag and the
 * invoice status; file and status actions launch through the store.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.welrovio.laundryroom.data.Invoice
import com.welrovio.laundryroom.store.AppStore

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.InvoiceActions(
    x: Invoice,
    defaultPayUrl: String?,
    staff: Boolean,
    ctx: Context,
    store: AppStore,
    onChanged: () -> Unit,
    c: LaundryColors,
) {
    // The invoice's own link wins over defaultPayUrl; with both null, no Pay button shows.
    val payUrl = x.payUrl ?: defaultPayUrl
    if (!staff && payUrl != null && (x.status == "open" || x.status == "overdue")) {
        PillButton(
            "Pay",
            { openExternalUrl(ctx, store, payUrl) },
        )
    }
    if (x.file != null) {
        OutlinePillButton("Open the original", { store.launch { openInvoiceFile(store, x, ctx) } })
    }
    // Void invoices get no staff actions; a paid one offers Mark open, others Mark paid.
    if (staff && x.status != "void") {
        OutlinePillButton(if (x.status == "paid") "Mark open" else "Mark paid", { store.launch { setInvoiceStatus(store, x, onChanged) } })
        OutlinePillButton("Withdraw", { store.launch { voidInvoice(store, x, onChanged) } }, color = c.red)
    }
}
