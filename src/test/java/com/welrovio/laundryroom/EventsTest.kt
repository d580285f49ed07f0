package com.welrovio.laundryroom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import java.time.LocalDate
import java.time.ZoneId
import com.welrovio.laundryroom.stub.FloorEvent as StoredEvent

/** The floor's events, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class EventsTest : ScreenTest() {
    private val room get() = server.room
    private val ada = room.addUser("Ada", "secret1", "0912", null)
    private val bo = room.addUser("Bo", "secret2", "0913", null)
    private val tomorrow get() = LocalDate.now(ZoneId.of(server.settings.timeZone)).plusDays(1)

    init {
        server.settings.events = true
    }

    private fun event(user: User, title: String, kind: String = "info", capacity: Int? = null) = room.act(
        user, "/api/events",
        mapOf("title" to title, "emoji" to "🍕", "place" to "Kitchen", "details" to "", "kind" to kind, "date" to tomorrow.toString(), "time" to "19:00", "end" to "", "capacity" to capacity),
    )

    /** Logs Ada (or [name]) in and opens [title] from the Events page. */
    private fun openEvent(title: String, name: String = "Ada", password: String = "secret1") {
        logIn(name, password)
        tap("All 1 ›")
        waitFor(title)
        tap(title)
        waitFor("📍 Kitchen")
    }

    private fun menu() {
        idle()
        compose.onNodeWithContentDescription("More").performClick()
    }

    /** Bo's event shows as a poster on the floor and opens in its sheet; a finished one is under The past. */
    @Test
    fun browseEventsAndOpenOne() {
        event(bo, "Pizza night")
        room.events += StoredEvent(999, bo.uid).apply { title = "Board games"; date = tomorrow.minusDays(3) }
        logIn("Ada", "secret1")
        compose.onNodeWithContentDescription("Pizza night, Tomorrow 19:00").performScrollTo()
        tap("All 1 ›")
        waitFor("Pizza night")
        tap("The past")
        waitFor("Board games")
        tap("Upcoming")
        tap("Pizza night")
        waitFor("By Bo")
        assertTrue(compose.onAllNodes(hasText("Board games")).fetchSemanticsNodes().isEmpty())
    }

    /** A new event with a poster photo from the floor's New event button is stored and listed; a bad link is refused and the editor stays. */
    @Test
    fun createAnEventAndARefusedLink() {
        logIn("Ada", "secret1")
        tap("📅 New event")
        waitFor("Add a photo")
        compose.onNodeWithText("Add").performScrollTo().assertIsNotEnabled()
        type("Title", "Movie night")
        tap("Link")
        type("https://", "www.movies")
        tap("Add")
        waitFor("Write a link that starts with https://.")
        assertTrue(room.events.isEmpty())

        tap("Info")
        val picture = Uri.parse("content://pictures/poster.png")
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(picture) { png.inputStream() }
        tap("Add a photo")
        val activity = shadowOf(compose.activity)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
        waitFor("Crop")
        compose.onAllNodes(hasText("Crop") and hasAnyAncestor(isDialog())).onLast().performClick()
        waitFor("Change the photo")
        tap("Add")
        until { room.events.isNotEmpty() }
        val e = room.events.single()
        assertEquals(listOf("Movie night", "info", ada.uid), listOf(e.title, e.kind, e.uid))
        assertTrue(room.media.getValue(e.cover!!).isNotEmpty())
        waitFor("Movie night")
    }

    /** Without a photo the event takes the cover colour picked, any the editor offers. */
    @Test
    fun anEventTakesTheCoverColourPicked() {
        logIn("Ada", "secret1")
        tap("📅 New event")
        waitFor("Add a photo")
        type("Title", "Quiz night")
        // Down the editor to its Add button, which brings the colours into view.
        compose.onNodeWithText("Add").performScrollTo()
        compose.onNodeWithContentDescription("grape").performClick()
        tap("Add")
        until { room.events.isNotEmpty() }
        assertEquals("Quiz night" to "grape", room.events.single().let { it.title to it.palette })
    }

    /** The event is full, so Ada joins its waiting list; she leaves it again. */
    @Test
    fun joinTheWaitingListAndLeave() {
        val cy = room.addUser("Cy", "secret3", "0914", null)
        event(bo, "Sauna evening", kind = "signup", capacity = 1)
        val e = room.events.single()
        room.act(cy, "/api/events/signup", mapOf("id" to e.id, "on" to true))
        openEvent("Sauna evening")
        tap("Join the waiting list")
        waitFor("Waiting list #1")
        assertEquals(listOf(ada.uid), e.waitlist)

        tap("Leave")
        until { compose.onAllNodes(hasText("Leave the waiting list?")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Leave") and hasAnyAncestor(isDialog())).onLast().performClick()
        until { e.waitlist.isEmpty() }
        assertEquals(listOf(cy.uid), e.going)
    }

    /** Ada cancels her own event; Bo, who signed up, is told. */
    @Test
    fun cancelMyEvent() {
        event(ada, "Bake-off", kind = "signup")
        val e = room.events.single()
        room.act(bo, "/api/events/signup", mapOf("id" to e.id, "on" to true))
        openEvent("Bake-off")
        menu()
        confirm("Cancel the event")
        confirm("Cancel the event")
        until { e.cancelled }
        assertTrue(room.notes.any { it.uid == bo.uid && it.title == "Bake-off was cancelled" })
    }

    /** Bo reports Ada's event (he can't change it), and the report reaches the admins. */
    @Test
    fun reportAnEvent() {
        event(ada, "Free crypto seminar")
        openEvent("Free crypto seminar", "Bo", "secret2")
        menu()
        confirm("Report the event")
        confirm("Misleading")
        waitFor("Thanks. An admin will look at it.")
        assertTrue(room.asks.any { it.title == "The event Free crypto seminar was reported" && it.body == "misleading" })
    }
}
