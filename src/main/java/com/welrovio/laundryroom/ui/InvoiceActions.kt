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
    // The invoice's own link wins over the default; with neither, no Pay button appears.
    val payUrl = x.payUrl ?: defaultPayUrl
    if (!staff && payUrl != null && (x.status == "open" || x.status == "overdue")) {
        PillButton(
            "Pay",
            { ctx.openLink(payUrl) },
        )
    }
    if (x.file != null) {
        OutlinePillButton("Open the original", { store.launch { openOriginalInvoice(store, x, ctx) } })
    }
    // Staff get no actions on void invoices; any status other than "paid" offers "Mark paid".
    if (staff && x.status != "void") {
        OutlinePillButton(if (x.status == "paid") "Mark open" else "Mark paid", { store.launch { toggleInvoicePaid(store, x, onChanged) } })
        OutlinePillButton("Withdraw", { store.launch { withdrawInvoice(store, x, onChanged) } }, fg = c.red)
    }
}
