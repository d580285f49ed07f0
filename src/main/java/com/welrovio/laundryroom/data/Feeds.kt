package com.welrovio.laundryroom.data

/**
 * What's configured behind the scenes and what it last saw. [playing] is the
 * now-playing text, or null.
 */
data class Feeds(
    val weatherOn: Boolean,
    val weatherUpdated: String?,
    val weatherError: String?,
    /** Which music source is selected: "lastfm" uses the Last.fm fields, anything else the Spotify ones. */
    val music: String?,
    val spotifyConnected: Boolean,
    val spotifyAccount: String?,
    val lastfmUser: String?,
    val playing: String?,
    val note: String?,
) {
    companion object {
        fun from(j: Map<String, Any?>): Feeds {
            // A missing section becomes an empty map, so its fields fall back to false or null.
            val w = obj(j, "weather") ?: emptyMap()
            val s = obj(j, "spotify") ?: emptyMap()
            val l = obj(j, "lastfm") ?: emptyMap()
            // A null or any value other than "lastfm" selects the Spotify fields.
            val music = str(j, "music")
            return Feeds(
                weatherOn = bool(w, "on") ?: false,
                weatherUpdated = str(w, "updated"),
                weatherError = str(w, "error"),
                music = music,
                spotifyConnected = bool(s, "connected") ?: false,
                spotifyAccount = str(s, "account"),
                lastfmUser = str(l, "user"),
                // Show whichever source is the selected one.
                playing = if (music == "lastfm") str(l, "playing") else str(s, "playing"),
                note = if (music == "lastfm") {
                    // A note wins; the source's error shows only when there is no note.
                    str(l, "note") ?: str(l, "error")
                } else {
                    str(s, "note") ?: str(s, "error")
                },
            )
        }
    }
}
