package com.welrovio.laundryroom.data

/**
 * The invoice kinds as wire key and display label pairs, in display order.
 */
val INVOICE_KINDS: List<Pair<String, String>> = listOf(
    "rent" to "Rent",
    "deposit" to "Deposit",
    "utilities" to "Utilities",
    "internet" to "Internet",
    "cleaning" to "Cleaning",
    "other" to "Other…",
)
