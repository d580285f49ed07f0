/*
 * Saves the chosen emoji and color to the store as an emoji-kind avatar, and closes the emoji
 * picker only when the save succeeds.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.store.AppStore

private class SaveProfileAvatar(
    private val store: AppStore,
    private val emoji: MutableState<String>,
    private val color: MutableState<String>,
    private val emojiOpen: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val payload = mapOf(
            "avatar" to mapOf(
                "kind" to "emoji",
                "emoji" to emoji.value,
                "color" to color.value,
            ),
        )
        // If saveProfile returns false, emojiOpen stays true and the picker remains open with the
        // current choices.
        if (store.saveProfile(payload)) emojiOpen.value = false
    }
}
