package com.welrovio.laundryroom

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.os.Looper
import android.provider.CalendarContract
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkGenerationalId
import com.welrovio.laundryroom.data.I18n
import com.welrovio.laundryroom.services.ActionReceiver
import com.welrovio.laundryroom.services.Notifier
import com.welrovio.laundryroom.services.Scheduler
import com.welrovio.laundryroom.stub.Art
import com.welrovio.laundryroom.stub.Booking
import com.welrovio.laundryroom.stub.BroadcastSent
import com.welrovio.laundryroom.stub.CalendarStandIn
import com.welrovio.laundryroom.stub.Load
import com.welrovio.laundryroom.stub.Note
import com.welrovio.laundryroom.stub.Room.Companion.MIN
import com.welrovio.laundryroom.ui.AlarmActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlin.concurrent.thread

/** Notifications, background work and calendar sync, from MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
class NotifyTest : ScreenTest() {
    private val room get() = server.room
    private val ada = server.room.addUser("Ada", "secret1", "0912", null)
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun titled(title: String) = notifications.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == title }

    /** Logs Ada in and turns the first-run sheet's [toggles] on before closing it. */
    private fun logInWith(vararg toggles: String) {
        findRoom()
        type("Your name", "Ada")
        type("Password", "secret1")
        tap("Log in with password")
        waitFor("Reminders")
        for (t in toggles) {
            tap(t)
            idle()
        }
        tap("Done")
        idle()
    }

    /** The alarm the scheduler set for [key] goes off. */
    private fun fire(key: String) {
        val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra(Scheduler.EXTRA_KEY) == key }
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Ada's load on Washer 1 ends 20 s from now; she logs in with the done alarm on, and its countdown shows. */
    private fun runAdasLoad() {
        room.machines[0].load = Load(ada.uid, room.now() - 40 * MIN, room.now() + 20_000)
        logInWith("Alarm when laundry is done")
        until { notifications.activeNotifications.any { it.tag == "live" } }
    }

    /** The first state's answer starts the catalog sync: the server's art lands on the phone, and its Finnish wording shows. */
    @Test
    fun catalogsAreSyncedAfterTheFirstState() {
        server.art["washer_done"] = Art("2", "svg", "<svg xmlns='http://www.w3.org/2000/svg' viewBox='0 0 4 4'/>".toByteArray())
        server.catalogs["fi"] = mapOf("version" to "7", "exact" to mapOf("How long does it run?" to "Kuinka kauan se pyörii?"), "pats" to emptyList<Any>())
        // Ada's phone speaks Finnish, and has no Finnish wording of its own.
        I18n.setChoice(app, "fi")
        logInWith()
        // The art and the wording sync side by side.
        until { File(app.filesDir, "i18n-fi.json").exists() && File(app.filesDir, "icons/washer_done-2.svg").exists() }
        tap("Laundry room")
        waitFor("Washer 2")
        tap("Washer 1")
        waitFor("Kuinka kauan se pyörii?")
        assertEquals("<svg", File(app.filesDir, "icons/washer_done-2.svg").readText().take(4))
    }

    /** The room pushes, but this phone has no push service: no token goes to the server, and the inbox check runs every 15 minutes instead. */
    @Test
    fun withoutAPushServiceTheAppChecksItsInbox() {
        server.settings.push = true
        logInWith("Notifications")
        assertTrue(store.state!!.androidPush && !store.pushActive)
        assertTrue(ada.pushTokens.isEmpty())
        val check = WorkManagerImpl.getInstance(app).getWorkInfosForUniqueWork("inbox").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, check.state)
        assertEquals(15 * MIN, check.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, check.constraints.requiredNetworkType)
    }

    /**
     * When the inbox check's period comes, it shows what the server hasn't pushed: a message, an announcement, Bob's urgent
     * alert with "On it", his broadcast with "I'm safe" and "I need help", which answers it, and his answer to Ada's: he needs help.
     */
    @Test
    fun theInboxCheckShowsMessagesAnnouncementsAndEmergencies() {
        val bob = room.addUser("Bob", "secret2", "0913", null)
        room.safety.ras += listOf(ada.uid, bob.uid)
        logInWith("Notifications")
        room.notes += Note(901, ada.uid, "Someone is waiting for Washer 1", "Please pick up your laundry.", "nudge", null, "/laundry")
        room.notes += Note(902, ada.uid, "The laundry room closes Friday", "The pipes are fixed on Friday.", "announcement", null, null)
        room.safety.act(bob, "/api/urgent", mapOf("to" to ada.uid, "reason" to "fire"))
        room.safety.act(bob, "/api/broadcast", mapOf("template" to "water", "title" to "Water leak", "askSafe" to true))
        // Bob needs help with the broadcast that Ada sent earlier.
        room.safety.broadcasts += BroadcastSent(7, ada.uid, "fire", "Fire alarm", null, true, room.now()).apply { recipients += bob.uid }
        room.safety.act(bob, "/api/broadcast/respond", mapOf("id" to 7, "response" to "help"))
        // What WorkManager's scheduler does when the 15 minutes have passed: its processor runs the request the app enqueued.
        val wm = WorkManagerImpl.getInstance(app)
        val check = wm.getWorkInfosForUniqueWork("inbox").get().single()
        thread { wm.workDatabase.workSpecDao().setLastEnqueueTime(check.id.toString(), System.currentTimeMillis() - 15 * MIN) }.join()
        thread { wm.processor.startWork(StartStopToken(WorkGenerationalId(check.id.toString(), check.generation))) }.join()
        // The check shows them one by one, in the order they came: the help answer last.
        until { titled("🆘 Bob needs help").isNotEmpty() }
        assertEquals("messages", titled("Someone is waiting for Washer 1").single().channelId)
        assertEquals("announcements", titled("The laundry room closes Friday").single().channelId)
        val emergency = titled("🚨 Urgent alert from Bob").single()
        assertEquals(listOf(Notifier.CH_EMERGENCY, "On it"), listOf(emergency.channelId, emergency.actions.single().title))
        assertTrue(emergency.flags and Notification.FLAG_INSISTENT != 0)
        assertTrue(room.notes.all { it.pushed })
        // A help answer is on the emergency channel too, but rings once.
        val help = titled("🆘 Bob needs help").single()
        assertTrue(help.channelId == Notifier.CH_EMERGENCY && help.flags and Notification.FLAG_INSISTENT == 0)
        val broadcast = titled("🚨 Water leak").single()
        assertEquals(listOf("I'm safe", "I need help"), broadcast.actions.map { it.title })
        broadcast.actions.first().actionIntent.send()
        until { room.safety.broadcasts.first().responses[ada.uid] == "safe" }
    }

    /** Ada's running load has a live countdown; its end rings the done alarm with AlarmActivity, which goes quiet once the app has focus. */
    @Test
    fun theTimerCountsDownRingsAndIsSilenced() {
        runAdasLoad()
        val live = notifications.activeNotifications.single { it.tag == "live" }.notification
        assertEquals("Washer 1", live.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(live.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER) && live.flags and Notification.FLAG_ONGOING_EVENT != 0)
        fire("timer.1")
        val ringing = titled("Washer 1 is done").single()
        assertEquals("alarm.v1", ringing.channelId)
        assertEquals(AlarmActivity::class.java.name, shadowOf(ringing.contentIntent).savedIntent.component?.className)
        assertTrue(notifications.activeNotifications.none { it.tag == "live" })
        // Its full-screen alarm shows the card's title, with "Stop".
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, shadowOf(ringing.contentIntent).savedIntent).setup().get()
        compose.onNodeWithText("Your laundry is ready to pick up.").assertExists()

        compose.activity.onWindowFocusChanged(true)
        assertEquals("live", notifications.activeNotifications.single { it.tag == "done" }.notification.channelId)
        compose.onNodeWithText("Stop").performClick()
        assertTrue(alarm.isFinishing && notifications.activeNotifications.none { it.tag == "done" })
    }

    /** A booking's reminder and alarm go off before the slot; Washer 2, which an admin marked in use by Bob, is announced when its timer ends. */
    @Test
    fun bookingRemindersAndSomeoneElsesLaundry() {
        val bob = room.addUser("Bob", "secret2", "0913", null)
        room.bookings += Booking(77, ada.uid, 1, LocalDate.now(ZoneId.of(server.settings.timeZone)).plusDays(1), 10)
        room.act(ada, "/api/admin/occupy", mapOf("machine" to 2, "name" to bob.name))
        room.machines[1].load!!.endsMs = room.now() + 20_000
        logInWith("Notifications", "Alarm for my bookings")
        until { alarms.scheduledAlarms.size == 3 }
        fire("booking.77")
        fire("bookingAlarm.77")
        val reminder = titled("Washer 1 at 10:00")
        assertEquals(setOf("reminders", "alarm.v1"), reminder.map { it.channelId }.toSet())
        assertEquals(
            "Your laundry slot starts in 15 minutes. Start by 10:15, or the slot is released.",
            reminder.single { it.channelId == "reminders" }.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
        fire("others.2")
        until { titled("Washer 2 is done").isNotEmpty() }
    }

    /** The done card's "I picked it up" frees the washer on the server without opening the app. */
    @Test
    fun pickedUpFromTheNotification() {
        runAdasLoad()
        fire("timer.1")
        val button = titled("Washer 1 is done").single().actions.single { it.title == "I picked it up" }
        button.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        until { ShadowToast.getTextOfLatestToast() == "Done. Washer 1 is free." }
        assertEquals(null, room.machines[0].load)
        assertTrue(notifications.activeNotifications.none { it.tag == "done" })
    }

    /** With a calendar on the phone, Ada's booking becomes its event, which goes again when she turns the sync off. */
    @Test
    fun bookingsInTheCalendar() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarStandIn::class.java, CalendarContract.AUTHORITY)
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Ada")
            put(CalendarContract.Calendars.IS_PRIMARY, 1)
        })
        room.bookings += Booking(77, ada.uid, 2, LocalDate.now(ZoneId.of(server.settings.timeZone)).plusDays(1), 10)
        logInWith("Add bookings to Calendar")
        val events = { app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf("title", "eventLocation"), null, null, null)!!.use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) + " @ " + c.getString(1)) }
        } }
        until { events().isNotEmpty() }
        assertEquals(listOf("Laundry: Washer 2 @ Hall B laundry"), events())
        compose.onNodeWithText("You").performClick()
        tap("Notifications")
        tap("Add bookings to Calendar")
        until { events().isEmpty() && !store.calendarSyncOn }
    }

    /** The rules these rest on: a phone without a calendar says so; a contest the server refuses shows its answer. */
    @Test
    fun noCalendarAndARefusedContest() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        room.bookings += Booking(77, ada.uid, 2, LocalDate.now(ZoneId.of(server.settings.timeZone)).plusDays(1), 10)
        logInWith("Add bookings to Calendar")
        waitFor("There's no calendar on this phone to add bookings to. Add an account in your calendar app first.")

        // The "It's not empty" button of a takeover the server no longer has.
        val contest = android.content.Intent(app, ActionReceiver::class.java).setAction(ActionReceiver.ACTION_CONTEST)
            .putExtra(ActionReceiver.EXTRA_REF, "t:gone").putExtra(ActionReceiver.EXTRA_ID, 5)
        app.sendBroadcast(contest)
        shadowOf(Looper.getMainLooper()).idle()
        until { notifications.activeNotifications.any { it.tag == "answer" } }
        val answer = notifications.activeNotifications.single { it.tag == "answer" }.notification
        assertEquals("This request is gone.", answer.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }
}
