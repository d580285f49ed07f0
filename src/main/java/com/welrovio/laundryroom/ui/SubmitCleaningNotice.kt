package com.welrovio.laundryroom.ui

import androidx.compose.runtime.MutableState

import com.welrovio.laundryroom.store.AppStore

/**
 * The draft text is cleared only when sending reports success, so a failed send keeps it for
 * retry.
 */
internal suspend fun submitCleaningNotice(
  store: AppStore,
  target: MutableState<String>,
  groupId: MutableState<Int?>,
  text: MutableState<String>,
) {
  // The group id is only sent when a single group is targeted
  if (store.sendCleaningNotice(target.value, (if (target.value == "group")
      groupId.value
      else null), text.value)) text.value = ""
}
