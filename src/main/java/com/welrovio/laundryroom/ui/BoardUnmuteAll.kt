package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

/** Unmutes everything muted on the board. */
internal suspend fun runBoardUnmuteAll(store: AppStore) = store.boardUnmuteAll()
