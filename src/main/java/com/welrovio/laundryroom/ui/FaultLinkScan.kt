/*
 * Runs a QR scan and hands a web address to onDone, or writes a message into error when the
 * scanned code is not a web address or the scanner fails. Cancelling changes nothing.
 */
package com.welrovio.laundryroom.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welrovio.laundryroom.data.FaultReport

private suspend fun scanFaultLink(
    context: Context,
    onDone: (String) -> Unit,
    error: MutableState<String>,
) {
    when (val result = scanQrCode(context)) {
        is QrResult.Found -> if (FaultReport.isWeb(result.text)) {
            onDone(result.text.trim())
        } else {
            error.value = "That QR code isn't a web address."
        }
        QrResult.Failed -> error.value = "Couldn't open the QR scanner. Type the address instead."
        QrResult.Cancelled -> Unit
    }
}
