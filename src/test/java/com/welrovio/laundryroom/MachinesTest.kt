package com.welrovio.laundryroom

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welrovio.laundryroom.services.ActionReceiver
import com.welrovio.laundryroom.stub.Load
import com.welrovio.laundryroom.stub.Room.Companion.MIN
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The laundry room's machines, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MachinesTest : ScreenTest() {
    private val room get() = server.room

    /** Ada (the admin) and Bob, who has a load on machine [n] whose timer ends [endsIn] minutes from now. */
    private fun withBobsLoad(n: Int, endsIn: Long, note: String? = null): Pair<User, User> {
        val ada = room.addUser("Ada", "secret1", "0912", null)
        val bob = room.addUser("Bob", "secret2", "0913", null)
        room.machines[n - 1].load = Load(bob.uid, room.now() - 60 * MIN, room.now() + endsIn * MIN).apply { instruction = note }
        return ada to bob
    }

    /** Logs Ada in and opens the laundry room's machines. */
    private fun openMachines() {
        logIn("Ada", "secret1")
        tap("Laundry room")
        waitFor("Washer 2")
    }

    /** Taps [text] in a dialog that does not scroll. */
    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    /** Waits until [text] has left the screen: a sheet or dialog has closed. */
    private fun gone(text: String) = until { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** A free washer's card opens the start sheet; with the timer on, the washer is mine until the server's end. */
    @Test
    fun startAMachineWithATimer() {
        val ada = room.addUser("Ada", "secret1", "0912", null)
        openMachines()
        tap("Washer 1")
        waitFor("How long does it run?")
        tap("Start wash")
        waitFor("Your laundry")
        val load = room.machines[0].load!!
        assertEquals(ada.uid, load.uid)
        assertTrue(load.endsMs!! - room.now() in 44 * MIN..45 * MIN)
    }

    /** My running load's timer gets a new length, and I leave a note where to put it. */
    @Test
    fun changeTheTimerAndLeaveANote() {
        val ada = room.addUser("Ada", "secret1", "0912", null)
        room.machines[0].load = Load(ada.uid, room.now(), room.now() + 10 * MIN)
        openMachines()
        tap("Change timer")
        waitFor("How much longer?")
        compose.onNodeWithContentDescription("60 minutes").performClick()
        tap("Save")
        until { room.machines[0].load!!.endsMs!! - room.now() > 50 * MIN }
        gone("How much longer?")
        tap("Leave a note")
        press("on the table in the laundry room")
        confirm("Save")
        waitFor("Change the note")
        assertEquals("on the table in the laundry room", room.machines[0].load!!.instruction)
    }

    /** "I picked it up" frees my washer; "I moved it" frees Bob's dryer and opens its start sheet. */
    @Test
    fun pickUpAndMoveOut() {
        val (ada, _) = withBobsLoad(3, -5, note = "in the laundry basket in front of the machine")
        room.machines[0].load = Load(ada.uid, room.now(), null)
        openMachines()
        tap("I picked it up")
        until { room.machines[0].load == null }
        tap("I moved it")
        waitFor("Did you move Bob's laundry?")
        confirm("I moved it")
        waitFor("How long does it run?")
        assertNull(room.machines[2].load)
        assertTrue(room.notes.any { it.uid != ada.uid && it.kind == "moved" })
    }

    /** Bob's load is done, so Ada can remind him: he gets a note, and the server's answer shows. */
    @Test
    fun nudgeTheOwner() {
        val (_, bob) = withBobsLoad(1, -15)
        openMachines()
        tap("Remind them")
        waitFor("We reminded Bob.")
        assertTrue(room.notes.any { it.uid == bob.uid && it.kind == "nudge" })
    }

    /** Bob took over Ada's washer; the notification's "It's not empty" contests it, and an admin gets to decide. */
    @Test
    fun contestATakeover() {
        val ada = room.addUser("Ada", "secret1", "0912", null)
        val bob = room.addUser("Bob", "secret2", "0913", null)
        room.machines[0].load = Load(ada.uid, room.now() - 60 * MIN, room.now() - MIN)
        room.act(bob, "/api/checkin", mapOf("machine" to 1, "takeover" to true, "minutes" to 0))
        openMachines()
        val ref = room.notes.single { it.uid == ada.uid && it.kind == "takeover" }.ref
        val app = compose.activity.applicationContext
        // Robolectric delivers no broadcast to a manifest receiver without a filter: the button's receiver listens here.
        app.registerReceiver(ActionReceiver(), IntentFilter(ActionReceiver.ACTION_CONTEST), Context.RECEIVER_NOT_EXPORTED)
        app.sendBroadcast(Intent(ActionReceiver.ACTION_CONTEST).setPackage(app.packageName).putExtra(ActionReceiver.EXTRA_REF, ref))
        shadowOf(Looper.getMainLooper()).idle()
        until { room.machines[0].disputed != null }
        assertTrue(room.asks.any { it.kind == "decide" && it.machine == 1 })
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        until { shadowOf(nm).allNotifications.any { shadowOf(it).contentText == "An admin will decide. You'll get a notification." } }
    }

    /** Bob's name is reported from his machine's ⋮; then "Also block Bob?" blocks him. */
    @Test
    fun reportAndBlockByName() {
        val (ada, bob) = withBobsLoad(1, 20)
        openMachines()
        compose.onNodeWithContentDescription("More about Bob").performClick()
        press("Report the name")
        waitFor("Report the name “Bob”?")
        tap("Offensive")
        waitFor("Also block Bob?")
        confirm("Block")
        until { bob.uid in ada.blocked }
        val report = room.asks.single { it.kind == "report" }
        assertEquals(listOf("name", bob.uid), listOf(report.what, report.parties[0]))
    }

    /** The card of a machine whose person Ada blocked says so in place of their name and note. */
    @Test
    fun aBlockedPersonsCardHidesTheirNameAndNote() {
        val (ada, bob) = withBobsLoad(1, 20, note = "on the table in the laundry room")
        ada.blocked += bob.uid
        openMachines()
        waitFor("You blocked this person.")
        compose.onNodeWithText("Bob").assertDoesNotExist()
        compose.onNodeWithText("Their note: “on the table in the laundry room”").assertDoesNotExist()
    }

    /** The takeover asks first; reservation-only time offers a walk-in request instead of starting. */
    @Test
    fun takeoverAndReservationOnly() {
        val (ada, bob) = withBobsLoad(1, -5)
        openMachines()
        tap("Washer 1")
        tap("Start wash")
        waitFor("Is Bob's laundry gone?")
        confirm("I'm using it now")
        until { room.machines[0].load?.uid == ada.uid }
        assertEquals(bob.uid, room.machines[0].load!!.takeover!!.before.uid)
        gone("How long does it run?")
        room.settings.reservationOnly = true
        tap("Washer 2")
        tap("Start wash")
        waitFor("Reservation only")
        confirm("Ask an admin")
        until { room.asks.any { it.kind == "walkin" && it.machine == 2 } }
        assertNull(room.machines[1].load)
    }

    /** Marking a load empty while its timer runs is disputed, and the machine can't be started until an admin decides. */
    @Test
    fun aRunningLoadIsNotEmpty() {
        val (_, bob) = withBobsLoad(1, 20)
        openMachines()
        tap("Mark empty")
        waitFor("Is it really empty?")
        confirm("Mark empty")
        waitFor("Bob's timer is still running. An admin will decide. You'll get a notification.")
        assertNotNull(room.machines[0].disputed)
        tap("Washer 1")
        tap("Start wash")
        waitFor("An admin will decide who has Washer 1. You'll get a notification.")
        assertEquals(bob.uid, room.machines[0].load!!.uid)
    }
}
