/*
 * Posts the given body to one of two admin endpoints, chosen by the Mark input's change flag.
 */
package com.welrovio.laundryroom.ui

import com.welrovio.laundryroom.store.AppStore

internal suspend fun adminMarkAction(store: AppStore, item: AdminInput, body: Map<String, Any>) {
    // The cast throws ClassCastException for any other AdminInput.
    val m = item as AdminInput.Mark
    store.adminAct(if (m.change) "/api/admin/label" else "/api/admin/occupy", body)
}
