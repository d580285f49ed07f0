package com.welrovio.laundryroom.data

/**
 * Extra reason offered when reporting a profile photo.
 */
object ProfileReasons {
    /** The key sent for the "not them" reason. */
    const val NOT_THEM_KEY = "notthem"

    /**
     * The text shown for this reason; NOT_THEM_KEY is what gets sent.
     */
    const val NOT_THEM_LABEL = "Not them / someone else's photo"
}
