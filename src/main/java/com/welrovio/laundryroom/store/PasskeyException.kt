package com.welrovio.laundryroom.store

/**
 * An error message plus whether the user cancelled the passkey flow, so callers
 * can tell a dismissal apart from a real failure.
 */
class PasskeyException(message: String, val cancelled: Boolean = false) : Exception(message)
