package com.welrovio.laundryroom

import android.app.Application
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.services.Push
import com.welrovio.laundryroom.store.AppStore

/**
 * Application that sets up i18n, the API client, push, notification channels and the shared
 * store as soon as the process starts.
 */
class LaundryApp : Application() {
  override fun onCreate() {
    super.onCreate()
    I18n.init(this)
    ApiClient.clientHeader = "android/1.5.3.47"
    Push.appContext = applicationContext
    Push.init(this)
    Notifier.ensureChannels(this)

    // Report process foreground/background changes to the store.
    val store = AppStore.get(this)
    // The process lifecycle reports onStart when the first activity starts and delays onStop after
    // the last one stops, so rotation does not report a background change.
    ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
      override fun onStart(owner: LifecycleOwner) = store.foregroundChanged(true)
      override fun onStop(owner: LifecycleOwner) = store.foregroundChanged(false)
    })
  }
}
