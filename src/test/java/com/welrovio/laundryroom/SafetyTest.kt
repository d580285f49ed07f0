/*
 * Drives the Safety page and the fault report through the real screen against the stub server's
 * room, where Ada, who has admin rights, and Bo live. When a test needs alerts, broadcasts or RAs,
 * it seeds the server's safety state directly. It then logs one of them in, walks the screen and
 * reads safety to see what the server stored. An urgent alert goes from a resident to one RA and
 * can be passed on. A broadcast needs a title and the sender's password, and it collects answers
 * until its sender resolves it.
 */
package com.welrovio.laundryroom

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.welrovio.laundryroom.stub.BroadcastSent
import com.welrovio.laundryroom.stub.UrgentAlertSent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Safety, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SafetyTest : ScreenTest() {
    private val ada = server.room.addUser("Ada", "secret1", "0912", null)
    private val bo = server.room.addUser("Bo", "secret2", "0913", null)
    /**
     * The server's safety state, which the tests both seed and check.
     */
    private val safety = server.room.safety

    /** From the You tab's Safety row to the Safety page. */
    private fun openSafety(name: String, password: String) {
        logIn(name, password)
        compose.onAllNodesWithText("You").onFirst().performClick()
        tap("Safety")
        waitFor("Emergency")
        // Lets the page's loads finish before the test acts.
        idle()
    }

    /** Opens the fault report from the Facilities tab. */
    private fun openFaultReport() {
        compose.onAllNodesWithText("Facilities").onFirst().performClick()
        waitFor(" Report a fault")
        tap(" Report a fault")
        waitFor("Repairs")
    }

    @Test
    fun theSafetyPageShowsTheNumbersAndTheRas() {
        ada.contacts = mapOf("phone" to "070-123 45 67")
        openSafety("Bo", "secret2")
        waitFor("112")
        waitFor("Campus security")
        // No RAs chosen: the floor's admin is the RA.
        waitFor("YOUR RA")
        // Ada's phone shows here, so the admin standing in as RA is Ada.
        waitFor("Phone: 070-123 45 67")
        // Bo has no admin rights, so he is not offered the RA choice.
        compose.onNodeWithText("Choose RAs").assertDoesNotExist()
        waitFor("Get emergency alerts through")
    }

    @Test
    fun anAdminChoosesTheRasAndResetsThem() {
        openSafety("Ada", "secret1")
        tap("Choose RAs")
        // Each person in the RA list is shown by name and room.
        waitFor("Bo · 0913")
        tap("Bo · 0913")
        tap("Save")
        waitFor("RAs saved.")
        assertEquals(setOf(bo.uid), safety.ras.toSet())
        waitFor("Bo")
        idle()

        tap("Choose RAs")
        waitFor("Reset to floor admins")
        tap("Reset to floor admins")
        confirm("Reset")
        waitFor("Every floor admin counts as an RA again.")
        // An empty list is how the server records that floor admins count as RAs.
        assertTrue(safety.ras.isEmpty())
    }

    @Test
    fun anAdminSetsTheLaundryRoomsFaultLinkButNotOneThatIsNoWebAddress() {
        logIn("Ada", "secret1")
        openFaultReport()
        tap("Add link")
        val field = compose.onNode(hasText("Address") and hasSetTextAction())
        field.performTextInput("repairs at the desk")
        confirm("Save")
        waitFor("Type an address starting with https://")
        assertTrue(safety.facilityLinks.isEmpty())
        field.performTextReplacement("https://fix.example/laundry")
        confirm("Save")
        waitFor("Link saved.")
        // The saved map holds just this one entry.
        assertEquals(mapOf("0900LARM" to "https://fix.example/laundry"), safety.facilityLinks)
    }

    @Test
    fun theRoomLinkIsScannedOrRemoved() {
        logIn("Bo", "secret2")
        openFaultReport()
        waitFor("My room 0913")
        // Google's code scanner doesn't run here: the scan ends in its error, and nothing is saved.
        tap("Scan QR code")
        waitFor("Couldn't open the QR scanner. Update Google Play services and try again.")
        // The failed scan leaves Bo's room link unset.
        assertTrue(safety.roomLinks.isEmpty())
        confirm("Close")
        idle()

        // The link is set on the server directly, and a refresh launched through the store loads
        // it into the app without a new login.
        safety.roomLinks[bo.uid] = "https://fix.example/0913"
        store.launch { store.refresh() }
        idle()
        openFaultReport()
        waitFor("Only you see this link")
        tap("Remove")
        waitFor("Remove your room link?")
        // More than one node in the dialog reads Remove; the last one is clicked to confirm.
        compose.onAllNodes(hasText("Remove") and hasAnyAncestor(isDialog())).onLast().performClick()
        waitFor("Room link removed.")
        assertTrue(safety.roomLinks.isEmpty())
    }

    @Test
    fun boAlertsHisRaByHoldingTheButtonNotByATap() {
        openSafety("Bo", "secret2")
        tap("To: choose an RA ▾")
        // The RA is picked from the dropdown's popup, not from a dialog.
        compose.onNode(hasText("Ada") and hasAnyAncestor(isPopup())).performClick()
        tap("💧 Water left running")
        type("Where", "kitchen sink, level 9")
        val hold = compose.onNodeWithText("Hold to send the alert").performScrollTo()
        hold.performClick()
        waitFor("Press and hold for 2 seconds to send.")
        // A plain tap only shows the hold hint, and no alert is stored.
        assertTrue(safety.alerts.isEmpty())
        // Holds for 2.5 s of event time, longer than the 2 s the hint asks for.
        hold.performTouchInput { down(center); advanceEventTime(2_500); up() }
        waitFor("Sent to Ada. It rings on their phone.")
        val sent = safety.alerts.single()
        // The stored alert keeps the sender, the RA, the reason's key and the typed place.
        assertEquals(listOf(bo.uid, ada.uid, "water", "kitchen sink, level 9"), listOf(sent.from, sent.to, sent.reason, sent.where))
        // The time is formatted from the alert's atMs in the room's zone, so the check matches
        // whatever minute it was sent.
        waitFor("Delivered to Ada, not answered yet · ${sent.let { java.time.Instant.ofEpochMilli(it.atMs).atZone(server.room.zone).format(java.time.format.DateTimeFormatter.ofPattern("HH:mm")) }}")
    }

    @Test
    fun adaAnswersAnAlert() {
        // A fire alert from Bo to Ada, made before she logs in, so it is already waiting on her
        // Safety page.
        safety.alerts += UrgentAlertSent(1, bo.uid, ada.uid, "fire", null, server.room.now())
        openSafety("Ada", "secret1")
        waitFor("🔥 Fire or smoke")
        tap("On it")
        waitFor("Bo knows you're on it.")
        // On it moves the alert's state to ack.
        assertEquals("ack", safety.alerts.single().state)
    }

    @Test
    fun boSendsAnUnansweredAlertOnToAnotherRa() {
        val cy = server.room.addUser("Cy", "secret3", "0914", null)
        // Ada and Cy are the chosen RAs, so Cy is the one left to pass the alert on to.
        safety.ras += listOf(ada.uid, cy.uid)
        // Marked cant, so Bo is offered another RA.
        safety.alerts += UrgentAlertSent(1, bo.uid, ada.uid, "fire", null, server.room.now()).apply { state = "cant" }
        openSafety("Bo", "secret2")
        tap("Alert another RA…")
        confirm("Cy")
        waitFor("Sent on to Cy.")
        // The same alert is rerouted, and no second one is made.
        assertEquals(cy.uid, safety.alerts.single().to)
    }

    /** The broadcast needs a title, and Ada's password before it goes; with the guests switch off, Cy, a guest, doesn't get it. */
    @Test
    fun anRaSendsABroadcastOnceItHasATitle() {
        val cy = server.room.addUser("Cy", "secret3", "0914", null)
        // Cy is a guest from floor 0900, so only the guests switch would reach him.
        server.room.guests[cy.uid] = mapOf("floor" to "0900")
        openSafety("Ada", "secret1")
        tap("🔥 Fire alarm: leave the building")
        type("Message", "Use the east stairs.")
        val titleField = compose.onNode(hasText("Title") and hasSetTextAction())
        // Emptied so that the empty-title rule is hit first.
        titleField.performTextReplacement("")
        tap("Send broadcast…")
        waitFor("Write a title.")
        idle()
        titleField.performTextReplacement("Fire alarm")
        tap("Also guests from other floors")
        tap("Send broadcast…")
        confirm("Send now")
        waitFor("Password needed")
        // Confirming alone sends nothing; the password step comes first.
        assertTrue(safety.broadcasts.isEmpty())
        type("Password", "secret1")
        confirm("Continue")
        // One recipient, Bo: Ada, the sender, and Cy, the guest, are left out.
        waitFor("Sent to 1 people.")
        val b = safety.broadcasts.single()
        assertEquals(listOf("Fire alarm", "Use the east stairs.", "live"), listOf(b.title, b.body, b.status))
        assertEquals(listOf(bo.uid), b.recipients)
        waitFor("🔥 Fire alarm")
    }

    @Test
    fun boAnswersThatHesSafe() {
        // A live broadcast from Ada, with Bo added as its recipient.
        safety.broadcasts += BroadcastSent(1, ada.uid, "water", "Water leak", null, true, server.room.now()).apply { recipients += bo.uid }
        openSafety("Bo", "secret2")
        tap("✅ I'm safe")
        waitFor("✅ You said you're safe")
        // His answer is stored under his uid.
        assertEquals("safe", safety.broadcasts.single().responses[bo.uid])
    }

    @Test
    fun theSenderResolvesABroadcastAndItGoesToTheHistory() {
        safety.broadcasts += BroadcastSent(1, ada.uid, "water", "Water leak", null, true, server.room.now()).apply { recipients += bo.uid }
        openSafety("Ada", "secret1")
        tap("Resolve…")
        confirm("Resolve")
        waitFor("Broadcast resolved.")
        assertEquals("resolved", safety.broadcasts.single().status)
        // Bo, the recipient, gets an all-clear note titled with the broadcast's title.
        assertTrue(server.room.notes.any { it.uid == bo.uid && it.title == "All clear: Water leak" })
        // The resolved broadcast moves to the past list.
        waitFor("PAST BROADCASTS")
    }
}
