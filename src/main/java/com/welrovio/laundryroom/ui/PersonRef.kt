package com.welrovio.laundryroom.ui

/** A reference to a person: uid, name, blocked flag, and an optional note and machine. */
data class PersonRef(val uid: String, val name: String, val blocked: Boolean, val note: String? = null, val machine: Int? = null)
