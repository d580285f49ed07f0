/*
 * Passes the notice's id and a true flag to the store's housingRead, from a suspend context.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.data.HousingNotice
import com.welrovio.laundryroom.store.AppStore

internal suspend fun housingNoticeRead(store: AppStore, notice: HousingNotice) {
    store.housingRead(notice.id, true)
}
