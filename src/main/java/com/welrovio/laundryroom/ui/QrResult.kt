package com.welrovio.laundryroom.ui

/** What a QR scan produced. */
sealed interface QrResult {
    /** The code's text. */
    data class Found(val text: String) : QrResult

    /** The scan was cancelled. */
    object Cancelled : QrResult

    /** The scan failed. */
    object Failed : QrResult
}
