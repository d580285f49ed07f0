package com.welrovio.laundryroom

import android.content.Context
import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.Prefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** What androidx.startup's provider does on a phone and Robolectric leaves out: WorkManager. */
fun startWorkManager(app: Context) {
    AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
}

/**
 * Robolectric keeps statics from one test to the next but gives each test a new application, so
 * the store and the preferences made for the last one, the floor it viewed and the role it acted as
 * are let go after each test. The store's work ends with it, as when its process ends: a request of
 * the last test that returns later runs nothing in the next one.
 */
fun forgetSingletons() {
    AppStore.peek()?.let { (AppStore::class.java.getDeclaredField("scope").apply { isAccessible = true }.get(it) as CoroutineScope).cancel() }
    for (type in listOf(AppStore::class.java, Prefs::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    ApiClient.viewFloor = null
    ApiClient.actAs = false
    ApiClient.previewAs = null
}
