package com.welrovio.laundryroom

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.stub.Feedback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin's panes and feeds, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AdminPanesTest : ScreenTest() {
    private val room get() = server.room
    private val ada = room.addUser("Ada", "secret1", "0912", null)
    private val bob = room.addUser("Bob", "secret2", "0913", null)

    /** Logs Ada in and opens the admin panel's [pane] from the You tab. */
    private fun openPane(pane: String) {
        logIn("Ada", "secret1")
        you("Admin")
        tap("Open admin panel")
        waitFor("Washer 2")
        tap(pane)
    }

    private fun you(page: String) {
        compose.onAllNodesWithText("You").onFirst().performClick()
        tap(page)
    }

    /** The usage pane counts the loads started, over the window the admin picks. */
    @Test
    fun usageCountsTheLoads() {
        room.starts += 1 to room.now()
        room.starts += 3 to room.now()
        openPane("Usage")
        waitFor("loads in 30 days")
        tap("7 days")
        waitFor("loads in 7 days")
        waitFor("2")
        assertEquals(7, store.usageDays)
    }

    /** An empty reply is refused; a reply is stored, marks the feedback done and tells its sender. */
    @Test
    fun replyToFeedback() {
        room.feedback += Feedback(50, bob.uid, "idea", "A dark mode, please", room.now(), null)
        openPane("Feedback")
        waitFor("A dark mode, please")
        tap("Reply")
        confirm("Save reply")
        waitFor("Write a reply first.")
        assertNull(room.feedback[0].reply)
        until { true }
        tap("Reply")
        type("Your reply", "Coming next month")
        confirm("Save reply")
        until { room.feedback[0].reply == "Coming next month" }
        assertTrue(room.feedback[0].done)
        assertTrue(room.notes.any { it.uid == bob.uid && it.body == "Coming next month" })
        waitFor("Mark as open")
    }

    /** The admin posts a What's new update with a notification, then removes it. */
    @Test
    fun postAndRemoveAnUpdate() {
        logIn("Ada", "secret1")
        you("App")
        waitFor("Send a notification too")
        type("Title", "Dark mode")
        tap("Post")
        confirm("Send")
        until { room.updates.size == 1 }
        assertEquals("Dark mode", room.updates[0].title)
        assertTrue(room.notes.any { it.uid == bob.uid && it.title == "Dark mode" })
        waitFor("Remove")
        tap("Remove")
        confirm("Remove")
        until { room.updates.isEmpty() }
        waitFor("No updates yet.")
    }

    /** The admin confirms Bob, who waited, on the floor, and makes him a guest of the laundry room for a week. */
    @Test
    fun confirmAMemberAndMakeThemAGuest() {
        bob.verified = false
        openPane("Members")
        waitFor("Waiting for you")
        tap("Bob")
        confirm("Confirm on this floor")
        confirm("Confirm")
        until { bob.verified }
        tap("Bob")
        confirm("Make a guest…")
        confirm("Hall B laundry")
        confirm("A week")
        confirm("Apply")
        until { room.guests[bob.uid] != null }
        assertEquals("0900LARM", room.guests[bob.uid]!!["facility"])
        waitFor("Guest")
    }

    /** A member's room takes a room number; anything else is refused and the room stays. */
    @Test
    fun setAMembersRoom() {
        openPane("Members")
        tap("Bob")
        confirm("Set the room…")
        compose.onNode(hasSetTextAction()).performTextReplacement("12")
        confirm("Save")
        waitFor("Write a room number, like 0912.")
        assertEquals("0913", bob.room)
        until { true }
        tap("Bob")
        confirm("Set the room…")
        compose.onNode(hasSetTextAction()).performTextReplacement("0915")
        confirm("Save")
        until { bob.room == "0915" }
        waitFor("Room 0915")
    }

    /** An hour outside the day is refused and nothing is kept; a right one is saved. */
    @Test
    fun editASetting() {
        openPane("Settings")
        tap("Hours (2)")
        waitFor("Opens at")
        compose.onNode(hasText("Opens at") and hasSetTextAction()).performTextReplacement("25")
        tap("Save")
        waitFor("Opens at goes from 0 to 23.")
        assertEquals(7, room.settings.open)
        until { true }
        compose.onNode(hasText("Opens at") and hasSetTextAction()).performTextReplacement("8")
        tap("Save")
        until { room.settings.open == 8 }
    }

    /** The JSON editor sets a rule, and the reset puts every setting back to its default. */
    @Test
    fun editTheJsonAndResetToDefaults() {
        openPane("Settings")
        tap("Booking (2)")
        tap("Edit JSON…")
        waitFor("Settings as JSON")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("{\"BOOK_DAYS\": 10}")
        confirm("Save")
        until { room.settings.rules["BOOK_DAYS"] == 10 }
        tap("Reset to defaults…")
        confirm("Reset")
        until { room.settings.title == "Laundry room" }
        assertEquals(7, room.settings.rules["BOOK_DAYS"])
    }
}
