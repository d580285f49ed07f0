package com.welrovio.laundryroom.services

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welrovio.laundryroom.store.Prefs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Periodic background job: refreshes the live timer notifications and shows
 * inbox messages the server has not pushed yet.
 */
class InboxWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * fetchAndShow blocks on the network, so it runs off the main thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        fetchAndShow(applicationContext)
        // Always reports success, even when the fetch failed. The next periodic run is the retry,
        // not WorkManager backoff.
        Result.success()
    }

    companion object {
        private const val NAME = "inbox"

        /** The whole job, runnable from anywhere. Blocks on the network. */
        fun fetchAndShow(app: Context) {
            val prefs = Prefs.get(app)
            // Runs before the notifications and demo check, so live notifications stay current
            // even when inbox polling is off.
            Notifier.syncLive(app, prefs.timers)
            if (!prefs.notificationsOn || prefs.inDemo) return
            val api = prefs.savedApi() ?: return
            val unpushed = try {
                api.unpushedInbox()
            } catch (_: Exception) {
                // Unreachable: try again on the next run.
                return
            }
            // Skip messages whose title was already shown by a local timer or
            // by the scheduler, so the same news is not shown twice.
            val ours = prefs.timers.values.mapTo(mutableSetOf()) { "${it.name} is done" } +
                Scheduler.othersShownTitles(app)
            val shown = unpushed.filter { it.title !in ours }
            if (shown.isNotEmpty()) Notifier.showInbox(app, shown)
        }

        fun schedule(context: Context) {
            // WorkManager refuses periods under 15 min.
            val request = PeriodicWorkRequest.Builder(InboxWorker::class.java, 15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(NAME)
        }
    }
}
