/*
 * Defines the fixed reasons a report can give, each pairing a lowercase key with a readable label.
 */
package com.welrovio.laundryroom.data

// ---------- Reports ----------

enum class ReportReason(val key: String, val label: String) {
    Harassment("harassment", "Harassment"),
    Offensive("offensive", "Offensive"),
    Misleading("misleading", "Misleading"),
    Privacy("privacy", "Shares someone's private info"),
    Other("other", "Something else"),
}
