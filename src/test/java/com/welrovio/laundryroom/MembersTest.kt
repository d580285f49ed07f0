/*
 * Drives the You tab's pages and the floor directory through the real screen against the stub
 * server, whose room holds Ada and Bo. Each test logs one of them in and walks the screen with tap
 * and waitFor. It then reads the stub accounts and lists to see what reached the server: names,
 * reports, blocks, feedback and the update feed's read mark. A change made on the server mid-test,
 * such as a feedback reply, shows only after its page is opened again.
 */
package com.welrovio.laundryroom

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The You tab's people and app pages, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class MembersTest : ScreenTest() {
    /**
     * Both accounts exist before any test logs in, so the members card counts 2 people, both new
     * this week.
     */
    private val ada = server.room.addUser("Ada", "secret1", "0912", null)
    private val bo = server.room.addUser("Bo", "secret2", "0913", null)

    /** Opens a page of the You tab from its menu (the tab and a page's back row both lead to it). */
    private fun you(page: String) {
        // onFirst keeps the lookup from failing when more than one node reads You at the same
        // moment.
        compose.onAllNodesWithText("You").onFirst().performClick()
        tap(page)
    }

    /** From the Floor's members card to the directory and Bo's sheet. */
    private fun openBosSheet() {
        tap("2 people on the floor · 2 new this week")
        waitFor("2 people")
        tap("Bo")
        waitFor("Room 0913")
    }

    @Test
    fun renameOnAccountIsStoredAndATakenOrBlankNameIsNot() {
        logIn("Ada", "secret1")
        you("Account")
        val field = compose.onNode(hasText("Your name") and hasSetTextAction())
        // Spaces alone count as blank, so the save button is disabled.
        field.performTextReplacement("  ")
        compose.onNodeWithText("Save name").assertIsNotEnabled()
        // Lower-case bo is refused because of Bo, so the taken-name check ignores case, and Ada's
        // name stays as it was.
        field.performTextReplacement("bo")
        tap("Save name")
        waitFor("Someone here is already called bo.")
        assertEquals("Ada", ada.name)
        // Lets the refused save settle before the field is edited again.
        idle()
        field.performTextReplacement("Ada Lovelace")
        tap("Save name")
        waitFor("Name saved.")
        assertEquals("Ada Lovelace", ada.name)
    }

    @Test
    fun theMembersCardOpensTheDirectoryAndAPersonsSheetTakesAReport() {
        logIn("Ada", "secret1")
        openBosSheet()
        tap("Report or block…")
        confirm("Report profile")
        confirm("Harassment")
        waitFor("Thanks. An admin will look at it.")
        // The report reaches the server as an ask titled with Bo's name, carrying the chosen
        // reason in lower case.
        assertTrue(server.room.asks.any { it.title == "Bo's profile was reported" && it.body == "harassment" })
    }

    /** Bo's sheet shows what he shares with the floor: his bio, and his phone, whose pill dials it. */
    @Test
    fun aPersonsSheetShowsTheirBioAndContact() {
        bo.bio = "Cello on Sundays, sorry."
        bo.contacts = mapOf("phone" to "070-123 45 67")
        // The phone shows only because its privacy entry, keyed c: plus the contact kind, is set
        // to floor.
        bo.privacy["c:phone"] = "floor"
        logIn("Ada", "secret1")
        openBosSheet()
        waitFor("Cello on Sundays, sorry.")
        tap("Phone: 070-123 45 67")
        // The pill dials the number with its dash and spaces removed: 070-123 45 67 becomes
        // tel:0701234567.
        assertEquals("tel:0701234567", shadowOf(compose.activity).nextStartedActivity.dataString)
    }

    @Test
    fun blockFromThePersonSheetAndUnblockOnYou() {
        logIn("Ada", "secret1")
        openBosSheet()
        tap("Report or block…")
        confirm("Block Bo")
        confirm("Block")
        waitFor("Blocked.")
        assertEquals(setOf(bo.uid), ada.blocked.toSet())

        you("Account")
        waitFor("Unblock")
        tap("Unblock")
        waitFor("Unblocked.")
        assertTrue(ada.blocked.isEmpty())
    }

    @Test
    fun feedbackIsStoredAndTheAdminsReplyShows() {
        logIn("Bo", "secret2")
        you("Feedback")
        tap("💬 Send feedback")
        compose.onNode(hasSetTextAction()).performTextInput("A dark mode, please")
        tap("Send")
        waitFor("Thanks! It went to the people who run the app.")
        val item = server.room.feedback.single()
        // Only the text is typed; the app fills in the kind idea and the page android/you.
        assertEquals(listOf(bo.uid, "idea", "A dark mode, please", "android/you"), listOf(item.uid, item.kind, item.text, item.page))

        // The reply is written on the server's item, and reopening Feedback loads it as the
        // replier's name, a colon and the reply.
        item.reply = "Coming next month."
        item.repliedBy = "Ada"
        you("Feedback")
        waitFor("Ada: Coming next month.")
    }

    @Test
    fun whatsNewShowsTheFeedAndClearsTheUnreadMarkAndAboutShowsTheRoom() {
        val update = server.room.postUpdate("feature", "Book from the widget", "Tap a free hour.")
        logIn("Bo", "secret2")
        you("App")
        waitFor("Book from the widget")
        // Bo may not post, so he is offered no Remove either.
        compose.onNodeWithText("Remove").assertDoesNotExist()
        // Opening the feed marks it read: the server's updatesSeen becomes the id of the update
        // just posted.
        compose.waitUntil(10_000) { bo.updatesSeen == update.id }

        you("About")
        waitFor("HALL B LAUNDRY")
        waitFor("Server version 2026.12")
    }
}
