/*
 * Drives the Housing staff screens of MainActivity against the stub server. It seeds the stub's
 * Housing, safety and board state, acts through the UI, then reads the stub's lists and maps to
 * check what each request stored. Two users are made per test, and the second gets every Housing
 * permission in init, before any test body runs. openHousing then logs him in and opens the staff
 * home from the Floor's Housing card. Where one step follows another on the same page, idle()
 * waits until the store's action, refresh and reload have ended before the next tap.
 */
package com.welrovio.laundryroom

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.stub.Housing
import com.welrovio.laundryroom.stub.HousingPost
import com.welrovio.laundryroom.stub.HousingThread
import com.welrovio.laundryroom.stub.Room
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Housing staff's side (and missed urgent alerts), from the Floor's Housing card, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class StaffHomeTest : ScreenTest() {
    private val ada = server.room.addUser("Ada", "secret1", "0912", "ada@example.com")
    private val bo = server.room.addUser("Bo", "secret2", null, "bo@example.com")
    /**
     * The stub's own Housing state: tests fill it before logging in and read it after each
     * confirmation text shows.
     */
    private val housing = server.room.housing

    init {
        // Keyed by uid; toMutableSet gives this user a set of his own, separate from
        // Housing.PERMS.
        housing.staff[bo.uid] = Housing.PERMS.toMutableSet()
    }

    /** Bo logs in and opens the staff home from the Floor's Housing card. */
    private fun openHousing() {
        logIn("Bo", "secret2")
        tap("Housing")
        waitFor("📣 Notice to residents")
    }

    /** Waits for a text that holds [part]. */
    private fun waitForPart(part: String) = waitTill { compose.onAllNodes(hasText(part, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNoticeToResidentsIsSentCountedAndWithdrawn() {
        openHousing()
        // The notice form opens in a dialog, so Send is tapped through confirm, which matches only
        // a dialog's button.
        tap("📣 Notice to residents")
        type("Title", "Water off")
        type("What it says", "No water on Friday 8-10.")
        confirm("Send")
        // The counter reads "read of recipients"; nobody has read the new notice yet.
        waitFor("0 of 1 read")
        val sent = housing.notices.single()
        assertEquals(listOf("residents", "Water off", bo.uid), listOf(sent.to, sent.title, sent.by))
        // Waits for the send's action, refresh and reload to end before Withdraw is tapped.
        idle()
        tap("Withdraw")
        confirm("Withdraw")
        waitFor("Nothing sent yet.")
        assertTrue(housing.notices.isEmpty())
    }

    /** An urgent alert to Bo that nobody answered waits on his staff home until he marks it seen. */
    @Test
    fun aMissedAlertIsListedUntilSeen() {
        // Raised straight on the stub before Bo logs in, so the staff home's first load already
        // lists it as unanswered.
        server.room.safety.act(ada, "/api/urgent", mapOf("to" to bo.uid, "reason" to "water", "where" to "Kitchen"))
        openHousing()
        waitFor("💧 Water left running")
        tap("Seen")
        // The alert's row leaves the page once it is marked seen; only then is the stub's single
        // alert checked.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("💧 Water left running")).fetchSemanticsNodes().isEmpty() }
        assertTrue(server.room.safety.alerts.single().seen)
    }

    /** A post the floor opened to Housing shows under Opened to Housing. */
    @Test
    fun aPostOpenedToHousingShows() {
        // The board must be on for the post to be accepted; its visibility of "housing" is what
        // puts it on the staff home.
        server.settings.messageBoard = true
        server.room.act(ada, "/api/board", mapOf("text" to "The kitchen fan rattles all night.", "visibility" to "housing"))
        openHousing()
        waitFor("The kitchen fan rattles all night.")
    }

    @Test
    fun staffAnswerAMessageAndCloseIt() {
        // One thread whose only post came from the resident (fromHousing false), so it counts as
        // waiting.
        housing.threads += HousingThread(100, ada.uid, "Broken window").apply {
            posts += HousingPost(101, false, "The window in 0912 doesn't close.", server.room.now())
        }
        openHousing()
        tap("💬 Messages")
        waitFor("Open (1 waiting)")
        type("Reply", "A fixer comes on Tuesday.")
        // "Reply" matches both the field's label and the send button; leaving out the node that
        // takes text picks the button.
        compose.onNode(hasText("Reply") and !hasSetTextAction()).performScrollTo().performClick()
        waitFor("Answer sent.")
        // The answer must be appended as the thread's last post, marked as from Housing.
        assertEquals("A fixer comes on Tuesday." to true, housing.threads.single().posts.last().let { it.text to it.fromHousing })
        idle()
        tap("Close")
        waitFor("No messages.")
        assertTrue(housing.threads.single().closed)
        // The closed thread leaves the open list and shows under the Closed filter.
        tap("Closed")
        waitFor("Broken window")
    }

    @Test
    fun anInvoiceIsAddedMarkedPaidAndAnAmountIsNeeded() {
        openHousing()
        tap("🧾 Invoices")
        waitFor("Add an invoice")
        type("Housing email (an owner)", "ada@example.com")
        tap("Dec")
        tap("In the same month")
        // The amount field is still empty here.
        tap("Add invoice")
        // No amount: the server refuses it and the form keeps what was typed.
        waitFor("Write the amount, like 1200.00.")
        assertTrue(housing.invoices.isEmpty())
        idle()
        type("Amount (e.g. 1200.00)", "450.00")
        tap("Add invoice")
        waitFor("Invoice added.")
        val inv = housing.invoices.single()
        // The due date is the first of the month picked, in the year LocalDate.now() gives: in
        // year Y, picking Dec reads "Y-12-01".
        assertEquals(listOf("ada@example.com", "rent", "450.00", "${java.time.LocalDate.now().year}-12-01"), listOf(inv.email, inv.kind, inv.amount, inv.due.toString()))
        waitFor("Mark paid")
        tap("Mark paid")
        waitFor("Marked paid.")
        assertEquals("paid", inv.status)
    }

    @Test
    fun anAccountIsInvitedWithALinkAndTheFacilitiesOpen() {
        openHousing()
        tap("Invite an account…")
        // The kind picker sits inside the invite dialog, so it is opened through confirm.
        confirm("Pick one ▾")
        tap("Resident")
        type("Name", "Cy")
        confirm("Create")
        waitFor("Send them this link")
        val invite = housing.invites.single()
        assertEquals(listOf("resident", "Cy", "0900"), listOf(invite.kind, invite.name, invite.floor))
        // The token shows inside the longer link text, so only a part of a node's text is matched.
        waitForPart(invite.token)
        confirm("Done")

        // The floors' facilities: the laundry room's machines as they are now, Washer 2 out of order for two days.
        server.room.act(ada, "/api/admin/machine", mapOf("machine" to 2, "outOfOrder" to "Leaks"))
        // Moves the stub's clock two days past the report, so the open problem's age reads "2 days
        // open".
        server.room.offsetMs += 2 * Room.DAY
        tap("🛠️ Facilities on every floor")
        waitFor("Out of order")
        waitFor("1 problem")
        waitForPart("2 days open")
        // The stub counts each request for the facilities overview; opening the page makes exactly
        // one.
        assertEquals(1, housing.facilityViews)
    }

    @Test
    fun workingHoursTheOfficeHoursAndTheHousingNumber() {
        // Seven days, Monday first: three with the same hours, then four closed, which the summary
        // folds into one "Mon–Wed" range.
        housing.office.usual = List(3) { "09:00–12:00" } + List(4) { "" }
        openHousing()
        waitForPart("Mon–Wed · ")
        tap("Add the number…")
        type("Phone", "+46 18 471 00 00")
        confirm("Save")
        waitFor("The housing number is on the Safety card.")
        assertEquals("+46 18 471 00 00", housing.number?.get("phone"))
        idle()

        // Bo's own working hours: a day that doesn't read as times is refused.
        tap("Usual week")
        // A day that is not in HH:MM–HH:MM form, to be refused on save.
        type("Monday", "9 to 5")
        confirm("Save")
        waitFor("Write each day's times like 09:00–16:00, or leave it empty when closed.")
        assertTrue(bo.uid !in housing.ownHours)
        idle()
        // The field still holds the refused text, so it is found by that text and replaced.
        compose.onNode(hasText("9 to 5") and hasSetTextAction()).performTextReplacement("09:00–17:00")
        confirm("Save")
        waitForPart("Your own hours.")
        // The days left empty are closed.
        waitFor("Closed")
        // The first of the usual days is Monday, the only one set.
        assertEquals("09:00–17:00", housing.ownHours.getValue(bo.uid).usual?.first())
        idle()
        tap("Use the office hours")
        waitForPart("Same as the office hours until you set your own.")
        // Following the office hours drops Bo's own hours from the stub.
        assertTrue(bo.uid in housing.followsOffice && bo.uid !in housing.ownHours)
    }

    @Test
    fun theOfficePageTakesTheOfficesContactInfo() {
        openHousing()
        tap("🏢 Housing Office")
        waitFor("Contact info")
        tap("Contact info")
        type("Place", "Building A, room 12")
        confirm("Save")
        waitFor("📍 Building A, room 12")
        // The place typed is stored under the office info's "place" key.
        assertEquals("Building A, room 12", housing.office.info["place"])
    }
}
