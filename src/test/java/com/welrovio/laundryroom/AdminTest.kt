package com.welrovio.laundryroom

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welrovio.laundryroom.stub.Booking
import com.welrovio.laundryroom.stub.Load
import com.welrovio.laundryroom.stub.RoleGrant
import com.welrovio.laundryroom.stub.Room.Companion.MIN
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate
import java.time.ZoneId

/** The Admin page's overview, machines and bookings, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AdminTest : ScreenTest() {
    private val room get() = server.room

    /** Ada (the admin) and Bob. */
    private fun adaAndBob(): Pair<User, User> =
        room.addUser("Ada", "secret1", "0912", null) to room.addUser("Bob", "secret2", "0913", null)

    /** Logs Ada in and opens the admin panel from the You tab. */
    private fun openAdmin() {
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        tap("Admin")
        tap("Open admin panel")
        waitFor("Washer 2")
        idle()
    }

    /** Taps the [index]th of the machines' buttons labelled [text]. */
    private fun tapNth(text: String, index: Int) = compose.onAllNodes(hasText(text))[index].performScrollTo().performClick()

    /** Answers the password that a change of roles asks for. */
    private fun givePassword() {
        waitFor("Password needed")
        type("Password", "secret1")
        confirm("Continue")
    }

    /** A resident's walk-in ask waits on the overview, and the admin lets them. */
    @Test
    fun answerWhatIsWaiting() {
        val (_, bob) = adaAndBob()
        room.act(bob, "/api/walkin", mapOf("machine" to 1))
        openAdmin()
        waitFor("WAITING FOR YOU")
        waitFor("Bob asks to use Washer 1 now")
        tap("Let them")
        until { room.asks.isEmpty() }
        assertEquals(1, room.walkins[bob.uid]?.first)
        until { compose.onAllNodes(hasText("Bob asks to use Washer 1 now")).fetchSemanticsNodes().isEmpty() }
    }

    /** A washer goes out of order with a note, comes back into service, and gets a label. */
    @Test
    fun outOfOrderAndBackAndALabel() {
        adaAndBob()
        openAdmin()
        tapNth("Out of order…", 0)
        waitFor("Doesn't drain")
        type("Doesn't drain", "Water stays in the drum")
        confirm("Mark out of order")
        waitFor("Out of order: Water stays in the drum")
        assertEquals("Water stays in the drum", room.machines[0].outOfOrder)
        tap("Back in service")
        until { room.machines[0].outOfOrder == null }
        tapNth("Rename…", 1)
        waitFor("Label")
        type("Label", "W2-left")
        confirm("Save")
        waitFor("Label: W2-left")
        assertEquals("W2-left", room.labels[2])
    }

    /** Marking a washer in use takes a member's name (an unknown one is refused), and the mark then changes to a tag. */
    @Test
    fun markInUseAndChangeTheMark() {
        val (_, bob) = adaAndBob()
        openAdmin()
        tapNth("Mark in use…", 0)
        waitFor("Name")
        type("Name", "Zed")
        confirm("Mark in use")
        waitFor("Nobody here is called Zed.")
        assertNull(room.machines[0].load)
        idle()
        tapNth("Mark in use…", 0)
        waitFor("Name")
        type("Name", "bob")
        confirm("Mark in use")
        until { compose.onAllNodes(hasText("In use by Bob until", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        val load = room.machines[0].load!!
        assertEquals(bob.uid, load.uid)
        assertTrue(load.endsMs!! - room.now() in 59 * MIN..60 * MIN)
        tap("Change mark…")
        confirm("Being repaired")
        confirm("Save")
        until { compose.onAllNodes(hasText("In use by Bob · repair until", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The admin cancels a resident's upcoming booking; the resident is told. */
    @Test
    fun cancelAnUpcomingBooking() {
        val (_, bob) = adaAndBob()
        val tomorrow = LocalDate.now(ZoneId.of(room.settings.timeZone)).plusDays(1)
        room.bookings += Booking(90, bob.uid, 2, tomorrow, 10)
        openAdmin()
        waitFor("Washer 2 · Tomorrow 10:00–11:00")
        tap("Cancel")
        confirm("Cancel booking")
        waitFor("No upcoming bookings.")
        assertTrue(room.bookings.isEmpty())
        assertTrue(room.notes.any { it.uid == bob.uid && it.title == "Your booking was cancelled" })
    }

    /** The admin posts an announcement that residents are told of, pins it, and removes it. */
    @Test
    fun postPinAndRemoveAnAnnouncement() {
        val (_, bob) = adaAndBob()
        openAdmin()
        tap("New announcement")
        waitFor("What's going on")
        type("What's going on", "Washer 2 gets fixed on Monday")
        // The sheet runs past the bottom of the screen, where a touch does not reach its button.
        compose.onNodeWithText("Post").performSemanticsAction(SemanticsActions.OnClick)
        until { room.announcements.size == 1 }
        assertTrue(room.notes.any { it.uid == bob.uid && it.body == "Washer 2 gets fixed on Monday" })
        waitFor("Active (1)")
        compose.onNodeWithContentDescription("More").performScrollTo().performClick()
        compose.onNodeWithText("Pin").performClick()
        until { room.announcements[0]["pinned"] == true }
        compose.onNodeWithContentDescription("More").performScrollTo().performClick()
        compose.onNodeWithText("Remove").performClick()
        confirm("Remove")
        until { room.announcements.isEmpty() }
        waitFor("Nothing active yet.")
    }

    /** The admin makes the laundry room reservation only, which the server then holds to. */
    @Test
    fun makeTheRoomReservationOnly() {
        adaAndBob()
        openAdmin()
        tap("Reservation only")
        until { room.settings.reservationOnly }
    }

    /** A wrong set-up code is refused; the right one, with Ada's password, makes her the Developer. */
    @Test
    fun claimDeveloper() {
        val (ada, _) = adaAndBob()
        openAdmin()
        tap("Roles")
        waitFor("NO DEVELOPER YET")
        type("Code", "guess")
        tap("Become the Developer")
        givePassword()
        waitFor("That code isn't right.")
        assertTrue(room.grants.isEmpty())
        until { true }
        compose.onNode(hasText("Code", substring = true) and hasSetTextAction()).performTextReplacement(room.developerCode)
        tap("Become the Developer")
        until { room.grants.any { it.uid == ada.uid && it.role == "developer" } }
        waitFor("Ada (you)")
    }

    /** The Developer gives Bob the floor admin role on the home floor, then takes it back. */
    @Test
    fun giveAndTakeBackARole() {
        val (ada, bob) = adaAndBob()
        room.grants += RoleGrant(80, ada.uid, "developer", "building", room.now(), "Ada")
        openAdmin()
        tap("Roles")
        waitFor("GIVE A ROLE")
        tap("Floor admin")
        tap("Choose the person")
        confirm("Bob")
        tap("Give role")
        givePassword()
        waitFor("Floor admin · 9th floor")
        assertTrue(room.grants.any { it.uid == bob.uid && it.role == "floor" && it.scope == "0900" })
        compose.onAllNodes(hasText("Remove")).onLast().performScrollTo().performClick()
        confirm("Take it away")
        until { room.grants.none { it.uid == bob.uid } }
    }

    /** With no Developer yet: the building admin gives Bob Lead, and the list holds it once the store is done. */
    @Test
    fun giveARoleWithNoDeveloper() {
        val (_, bob) = adaAndBob()
        openAdmin()
        tap("Roles")
        waitFor("NO DEVELOPER YET")
        tap("Lead")
        tap("Choose the person")
        confirm("Bob")
        tap("Give role")
        givePassword()
        until { room.grants.any { it.uid == bob.uid && it.role == "lead" } }
        compose.onNodeWithText("Lead · 9th floor").assertExists()
    }

    /** The full admin page opens the server's web admin in the app, signed in through the session's cookie. */
    @Test
    fun openTheFullAdminPage() {
        adaAndBob()
        openAdmin()
        tap("Full admin page")
        // The WebView joins the window's views once the views are laid out, which waiting for idle lets run; running
        // the looper alone does not.
        compose.waitUntil(60_000) { compose.waitForIdle(); compose.activity.window.decorView.webViews().isNotEmpty() }
        val web = compose.activity.window.decorView.webViews().single()
        assertEquals("${server.url}/admin?embed=app", shadowOf(web).lastLoadedUrl)
        // The cookie is marked Secure, so only an https address of the same server reads it back.
        assertTrue(CookieManager.getInstance().getCookie(server.url.replace("http:", "https:")).orEmpty().startsWith("laundry_token="))
    }

    private fun View.webViews(): List<WebView> = when (this) {
        is WebView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
        else -> emptyList()
    }
}
