package com.welrovio.laundryroom.data

/**
 * The whole feed: whether messaging is on, how many threads are waiting, and the threads.
 */
data class HmsgList(
    val on: Boolean,
    val waiting: Int,
    val threads: List<HmsgThread>,
) {
    /**
     * The waiting count is read as sent, never computed from threads, so it can differ from
     * threads.size.
     */
    companion object {
        /** Missing fields fall back to on = true and waiting = 0; threads that can't be read are skipped. */
        fun from(j: Map<String, Any?>): HmsgList = HmsgList(
            on = (j.bool("on")) ?: true,
            waiting = (j.int("waiting")) ?: 0,
            threads = j.objects("threads").mapNotNull { HmsgThread.from(it) },
        )
    }
}
