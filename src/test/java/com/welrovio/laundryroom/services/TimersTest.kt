package com.welrovio.laundryroom.services

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.welrovio.laundryroom.data.LaundryTimer
import com.welrovio.laundryroom.forgetSingletons
import com.welrovio.laundryroom.startWorkManager
import com.welrovio.laundryroom.store.AppStore
import com.welrovio.laundryroom.store.Prefs
import com.welrovio.laundryroom.store.StartOutcome
import com.welrovio.laundryroom.stub.StubServer
import com.welrovio.laundryroom.ui.AlarmActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A machine's timer: the alarm set for the server's end time, the done alarm it rings, and both kept over a reboot. */
@RunWith(RobolectricTestRunner::class)
class TimersTest {
    private val server = StubServer().start()
    private val app = RuntimeEnvironment.getApplication().also { startWorkManager(it) }
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() {
        server.stop()
        forgetSingletons()
    }

    private fun titled(title: String) =
        notifications.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** Signs up, turns the done alarm on and starts the first washer for 45 minutes. */
    private fun startWasher(store: AppStore): LaundryTimer = runBlocking {
        assertNull(store.signIn(server.url, true, "Ada", "secret1", "", "0912"))
        store.changeDoneAlarm(true)
        val washer = store.state!!.machines.first()
        assertEquals(StartOutcome.Started, store.start(washer, 45))
        store.timers.getValue(washer.n)
    }

    @Test
    fun aStartedMachineRingsItsDoneAlarmWhenItsTimeComes() {
        val timer = startWasher(AppStore.get(app))
        // The end is the server's, about 45 minutes on, and the alarm is set for it.
        assertTrue(timer.end - System.currentTimeMillis() in 44 * 60_000L..45 * 60_000L)
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(timer.end, alarm.triggerAtMs)

        // The time comes, and the alarm goes off.
        Prefs.get(app).timers = mapOf(timer.machine to timer.copy(end = System.currentTimeMillis()))
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val done = titled("${timer.name} is done").single()
        assertEquals(Notification.CATEGORY_ALARM, done.category)
        assertEquals(AlarmActivity::class.java.name, shadowOf(done.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun afterARebootTheAlarmIsSetAgainAndAMissedTimerRingsAtOnce() {
        val timer = startWasher(AppStore.get(app))
        // A dryer that ended while the phone was off.
        val missed = LaundryTimer(9, "Dryer", "dryer", timer.start, System.currentTimeMillis() - 60_000)
        val prefs = Prefs.get(app)
        prefs.timers = prefs.timers + (missed.machine to missed)
        Scheduler.set(app, Scheduled("timer.9", missed.end, Scheduler.KIND_TIMER, "Dryer is done", "", 9))

        // A reboot forgets every alarm and notification.
        alarms.scheduledAlarms.toList().forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf(timer.end), alarms.scheduledAlarms.map { it.triggerAtMs })
        assertEquals(1, titled("Dryer is done").size)
        // The washer's countdown card is back.
        assertTrue(timer.liveShown)
        assertEquals(listOf(timer.machine), notifications.activeNotifications.filter { it.tag == "live" }.map { it.id })
    }
}
