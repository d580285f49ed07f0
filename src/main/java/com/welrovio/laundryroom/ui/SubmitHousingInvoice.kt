/*
 * Posts a new housing invoice body and, on success, resets the form fields and bumps a reload
 * counter.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.store.AppStore

internal suspend fun submitHousingInvoice(
    store: AppStore,
    body: Map<String, Any?>,
    amount: MutableState<String>,
    number: MutableState<String>,
    note: MutableState<String>,
    fileName: MutableState<String?>,
    fileData: MutableState<String?>,
    reload: MutableState<Int>,
) {
    val r = store.act("/api/housing/invoices", body)
    // On a failed or null result the form keeps its input for another try.
    if (r?.ok == true) {
        amount.value = ""; number.value = ""; note.value = ""
        fileName.value = null; fileData.value = null
        reload.value = reload.value + 1
    }
}
