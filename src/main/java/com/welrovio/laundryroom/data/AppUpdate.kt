package com.welrovio.laundryroom.data

/**
 * A single update entry, with its kind, display label, text and read state.
 */
data class AppUpdate(
    val id: Int,
    val kind: String,
    val kindLabel: String,
    val title: String,
    val body: String?,
    val version: String?,
    val link: String?,
    val at: String,
    val unread: Boolean,
)
