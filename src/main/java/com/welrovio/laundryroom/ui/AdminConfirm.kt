package com.welrovio.laundryroom.ui

/**
 * A pending operator-action confirmation. [path] + [body]
 * capture the destination + request payload of the action.
 */
internal data class AdminConfirm(
    val title: String,
    val message: String,
    val button: String,
    val path: String,
    val body: Map<String, Any>,
    val destructive: Boolean = false
)
