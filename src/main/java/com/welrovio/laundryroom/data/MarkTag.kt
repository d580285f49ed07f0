package com.welrovio.laundryroom.data

/** A tag an admin may put on a mark: its key and the label shown. */
data class MarkTag(val key: String, val label: String)
