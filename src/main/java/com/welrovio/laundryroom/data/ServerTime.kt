package com.welrovio.laundryroom.data

/* Estimated difference between the server's clock and this phone's clock, used to
 * turn server timestamps into local times.
*/
object ServerTime {
    /**
     * Volatile so an offset written on one thread is seen by readers on others. For example, ts
     * 1.5 with offset 200 gives 1300.
     */
    @Volatile
    var offsetMs: Long = 0 // server − local, in ms

    /** Converts a server timestamp in seconds to milliseconds on this device's own clock. */
    fun localMs(ts: Double): Long = (ts * 1000).toLong() - offsetMs
}
