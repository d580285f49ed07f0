/*
 * Saves the chosen emoji and color as an emoji avatar on the profile through the store.
 */
package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.store.AppStore

suspend fun saveEmojiAvatar(
  store: AppStore,
  emojiState: MutableState<String>,
  colorState: MutableState<String>,
  emojiOpenState: MutableState<Boolean>,
) {
  val saved =
    store.saveProfile(
      mapOf(
        "avatar" to
          mapOf(
            "kind" to "emoji",
            "emoji" to emojiState.value,
            "color" to colorState.value,
          )
      )
    )
  // Closes the picker only on success, so on failure it stays open with the choices kept.
  if (saved) emojiOpenState.value = false
}
