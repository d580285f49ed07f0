/*
 * Lifts a mute by passing an unmute moderation action to the store.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.ModerationOverview
import com.welrovio.laundryroom.store.AppStore

internal suspend fun unmuteSubject(store: AppStore, mute: ModerationOverview.Mute) {
    // Only the subject is taken from the mute.
    store.moderationAct(mapOf("action" to "unmute", "subject" to mute.subject))
}
