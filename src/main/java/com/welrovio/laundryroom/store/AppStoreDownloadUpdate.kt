package com.welrovio.laundryroom.store

import com.welrovio.laundryroom.data.AppRelease

/**
 * Ignored once state has left Downloading, so late progress can't overwrite a newer state.
 */
private fun AppStore.updateDownloadProgress(release: AppRelease, value: Float) {
  if (update is UpdateState.Downloading) update = UpdateState.Downloading(release, value)
}
