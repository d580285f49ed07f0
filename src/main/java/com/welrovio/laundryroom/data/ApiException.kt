/*
 * Gives API failures one exception type whose Kind lets callers branch by cause; the factories fix
 * user-facing messages for three kinds, while server errors carry a caller-supplied message.
 */
package com.welrovio.laundryroom.data

/** Error tagged with a [Kind] so callers can tell failures apart. */
class ApiException(val kind: Kind, message: String, val code: Int = 0) : Exception(message) {
    enum class Kind { BadAddress, Unauthorized, Offline, Server }
    companion object {
        fun badAddress() = ApiException(Kind.BadAddress, "That address doesn't look right.")
        fun unauthorized() = ApiException(Kind.Unauthorized, "Log in first.")
        fun offline() = ApiException(Kind.Offline, "Couldn't reach the server. Check your connection.")
        fun server(message: String) = ApiException(Kind.Server, message)
    }
}
