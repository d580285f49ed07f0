package com.welrovio.laundryroom.services

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

/**
 * The app's door to the phone's push service, Firebase Cloud Messaging. Push is available when
 * the app carries a Firebase configuration; without one, the app keeps to polling and the
 * background inbox check.
 */
object Push {
    @Volatile var appContext: Context? = null
    @Volatile private var firebase: FirebaseApp? = null

    val available: Boolean get() = firebase != null

    fun init(context: Context) {
        firebase = try {
            FirebaseApp.getApps(context).firstOrNull() ?: FirebaseApp.initializeApp(context)
        } catch (_: Exception) { null }
    }

    /** This device's push token, or null when push isn't available or the service doesn't answer. Blocks. */
    fun token(): String? {
        if (!available) return null
        return try { Tasks.await(FirebaseMessaging.getInstance().token, 30, TimeUnit.SECONDS) } catch (_: Exception) { null }
    }
}
