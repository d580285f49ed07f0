package com.welrovio.laundryroom

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FacilityPage
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.ZoneId

/** The Facilities tab and the laundry room's booking board, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LaundryTest : ScreenTest() {
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** Taps [text] outside a scrolling column: a tab or a segmented button. */
    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    private val tomorrow get() = LocalDate.now(ZoneId.of(server.settings.timeZone)).plusDays(1)

    private fun book(user: User, hour: Int, machine: Int) =
        server.room.act(user, "/api/book", mapOf("day" to tomorrow.toString(), "hour" to hour, "machine" to machine))

    /** Logs Ada in and opens the laundry room's booking board, on today. */
    private fun openBoard() {
        logIn("Ada", "secret1")
        tap("Laundry room")
        press("Book")
        waitFor("Today")
    }

    /** The booking board on tomorrow's day, picked in the day strip. */
    private fun openTomorrowsBoard() {
        openBoard()
        compose.onNodeWithContentDescription("Tomorrow").performClick()
        until { store.state?.board?.day == tomorrow.toString() }
    }

    private fun tapSlot(description: String) =
        compose.onNodeWithContentDescription(description).performScrollTo().performClick()

    /** The floor's laundry card opens the laundry room with Machines | Book; Back shows the Facilities tab, whose card opens it again. */
    @Test
    fun openTheLaundryRoom() {
        server.room.addUser("Ada", "secret1", "0912", null)
        logIn("Ada", "secret1")
        tap("Laundry room")
        waitFor("Book")
        compose.runOnIdle { assertEquals(FacilityPage.Laundry, store.facilityPage) }
        back()
        waitFor("Hall B laundry")
        compose.runOnIdle { assertNull(store.facilityPage) }
        tap("Hall B laundry")
        waitFor("Book")
        back()
        back()
        compose.runOnIdle { assertEquals(AppTab.Floor, store.tab) }
    }

    /** The arrows step the booking board a day on and back, and the board follows. */
    @Test
    fun browseTheBoardByDay() {
        server.room.addUser("Ada", "secret1", "0912", null)
        openBoard()
        compose.onNodeWithContentDescription("Next day").performClick()
        until { store.state?.board?.day == tomorrow.toString() }
        compose.onNodeWithContentDescription("Washer 1, Tomorrow 07:00–08:00: free. Book").assertExists()
        compose.onNodeWithContentDescription("Previous day").performClick()
        until { store.state?.board?.day == tomorrow.minusDays(1).toString() }
    }

    /** A free cell, "Book this time?", and the slot is mine on the board and in the server. */
    @Test
    fun bookASlot() {
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        openTomorrowsBoard()
        tapSlot("Washer 1, Tomorrow 07:00–08:00: free. Book")
        waitFor("Book this time?")
        confirm("Book")
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Washer 1, Tomorrow 07:00–08:00: your booking")).fetchSemanticsNodes().isNotEmpty() }
        val b = server.room.bookings.single()
        assertEquals(listOf(ada.uid, 1, tomorrow, 7), listOf(b.uid, b.machine, b.day, b.hour))
    }

    /** You → Your bookings lists the booking and the tab's badge counts it; Cancel drops it in the server. */
    @Test
    fun cancelABookingFromYou() {
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        book(ada, 8, 2)
        logIn("Ada", "secret1")
        compose.onNodeWithText("1", useUnmergedTree = true).assertExists()
        press("You")
        tap("Your bookings")
        tap("Cancel")
        waitFor("Cancel this booking?")
        confirm("Cancel booking")
        waitFor("No upcoming bookings.")
        assertTrue(server.room.bookings.isEmpty())
    }

    /** The server refuses a third booking ahead: its message shows, and the slot stays free. */
    @Test
    fun aBookingOverTheLimitIsRefused() {
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        book(ada, 8, 1)
        book(ada, 9, 1)
        openTomorrowsBoard()
        tapSlot("Washer 1, Tomorrow 07:00–08:00: free. Book")
        confirm("Book")
        waitFor("You can have 2 bookings ahead. Cancel one first.")
        assertEquals(2, server.room.bookings.size)
        compose.onNodeWithContentDescription("Washer 1, Tomorrow 07:00–08:00: free. Book").assertExists()
    }
}
