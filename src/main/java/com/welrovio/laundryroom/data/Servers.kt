package com.welrovio.laundryroom.data

/**
 * The server URLs this build no longer uses by default, and the decision of which
 * server the phone actually talks to.
 */
object Servers {

    /** Former default servers. A saved value matching one of these is replaced by the current default. */
    val LEGACY = listOf("https://legacy-worker.example")

    /**
     * Comparing tidied forms means case, surrounding spaces and trailing slashes don't hide a
     * match, so LEGACY entries must be lowercase with no trailing slash.
     */
    private fun tidy(url: String) = url.trim().lowercase().trimEnd('/')

    /**
     * The server to use for [saved]: the [default] if [saved] is a legacy server
     * and the default is not, otherwise [saved] unchanged.
     */
    fun current(saved: String, default: String): String =
        if (tidy(saved) in LEGACY && tidy(default) !in LEGACY) default else saved
}
