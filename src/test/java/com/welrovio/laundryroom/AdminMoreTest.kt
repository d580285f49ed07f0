package com.welrovio.laundryroom

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Claiming admin, and the Admin page's moderation, facilities and "View the app as", on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AdminMoreTest : ScreenTest() {
    private val room get() = server.room
    private lateinit var ada: User
    private lateinit var bob: User

    /** Ada, the first account, is the admin. */
    @Before
    fun accounts() {
        ada = room.addUser("Ada", "secret1", "0912", null)
        bob = room.addUser("Bob", "secret2", "0913", null)
    }

    /** Logs Ada in and opens the admin panel from the You tab. */
    private fun openAdmin() {
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        tap("Admin"); tap("Open admin panel")
        waitFor("Washer 2")
    }

    /** Of two reported posts an admin hid, one is put back and one removed, and the author's posting pause ends. */
    @Test
    fun moderation() {
        room.settings.messageBoard = true
        room.act(bob, "/api/board", mapOf("text" to "Party at nine"))
        room.act(bob, "/api/board", mapOf("text" to "Loud music all night"))
        for ((post, decision) in room.posts.zip(listOf("mute", "hide"))) {
            room.act(ada, "/api/board/report", mapOf("id" to post.id, "reason" to "Rude"))
            room.act(ada, "/api/ask", mapOf("id" to room.asks.last().id, "action" to decision))
        }
        assertEquals("paused", room.act(bob, "/api/board", mapOf("text" to "Hello"))?.get("error"))
        openAdmin()
        tap("Moderation")
        waitFor("Party at nine")
        idle()
        compose.onAllNodes(hasText("Put it back"))[0].performScrollTo().performClick()
        until { room.posts[0].hiddenBy == null && compose.onAllNodes(hasText("Remove")).fetchSemanticsNodes().size == 1 }
        tap("Remove")
        confirm("Remove")
        until { room.posts.size == 1 }
        idle()
        tap("End the pause")
        confirm("End the pause")
        until { room.paused.isEmpty() }
        waitFor("Ended Bob's posting pause")
        waitFor("Nothing is hidden.")
        assertEquals("Party at nine", room.posts.single().text)
        assertTrue(room.notes.any { it.uid == ada.uid && it.title == "Something you reported is back" })
    }

    /** The [index]th node showing [text], scrolled to and tapped. */
    private fun tapNth(text: String, index: Int) = compose.onAllNodes(hasText(text))[index].performScrollTo().performClick()

    /** The dialog's [index]th text field. */
    private fun dialogField(index: Int) = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[index]

    /** The admin adds a gym, renames it and gives it a fault report link; it shows under Facilities as Coming soon. */
    @Test
    fun addRenameAndLinkAFacility() {
        openAdmin()
        tap("Add facility…")
        waitFor("Add facility")
        dialogField(0).performTextInput("Basement gym")
        idle()
        confirm("Add")
        waitFor("\uD83D\uDCCD Basement gym")
        assertEquals("Basement gym", room.added.single().name)
        tapNth("Rename", 1)
        waitFor("Rename facility")
        dialogField(0).performTextReplacement("Gym")
        idle()
        confirm("Save")
        waitFor("\uD83D\uDCCD Gym")
        assertEquals("Gym", room.added[0].name)
        tapNth("Add fault report…", 1)
        type("Address", "https://fix.example/gym")
        idle()
        confirm("Save")
        waitFor("https://fix.example/gym")
        assertEquals("https://fix.example/gym", room.safety.facilityLinks[room.added[0].id])
        compose.onNodeWithText("Facilities").performClick()
        waitFor("Gym")
    }

    /** Fault notifications need an address: an empty one is caught in the dialog, one the server refuses is told, and a good one is listed. */
    @Test
    fun faultNotificationsNeedAnAddress() {
        openAdmin()
        tapNth("Fault notifications", 0)
        confirm("Save")
        waitFor("Enter an email address.")
        dialogField(0).performTextInput("repairs desk")
        idle()
        confirm("Save")
        waitFor("That isn't an e-mail address.")
        assertTrue(room.routes.isEmpty())
        tapNth("Fault notifications", 0)
        dialogField(0).performTextInput("repairs@hall-b.example")
        dialogField(1).performTextInput("Repairs desk")
        idle()
        confirm("Save")
        waitFor("repairs@hall-b.example")
        assertEquals("Repairs desk", room.routes.single().name)
    }

    /** A floor code the server refuses is told; a member given access until a day is listed, and revoking takes it back. */
    @Test
    fun giveAndRevokeAccess() {
        openAdmin()
        tap("Give access")
        dialogField(0).performTextInput("30")
        idle()
        confirm("Give access")
        waitFor("A floor code has four digits.")
        assertTrue(room.facilityGrants.isEmpty())
        tap("Give access")
        compose.onNode(hasText("A member") and hasAnyAncestor(isDialog())).performClick()
        compose.onNode(hasText("Bob") and hasAnyAncestor(isDialog())).performClick()
        dialogField(0).performTextInput("2027-01-31")
        idle()
        confirm("Give access")
        waitFor("until 2027-01-31")
        assertEquals("Bob", room.facilityGrants.single().whoName)
        tap("Revoke")
        until { room.facilityGrants.isEmpty() }
        waitFor("No routed email addresses yet.")
    }

    /** The admin uses the app as a resident, which hides Admin and what the server lets admins do, and comes back. */
    @Test
    fun useTheAppAsAResident() {
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        idle()
        tap("Use the app as a resident")
        waitFor("You're using the app as a resident. Come back here to switch back.")
        until { ada.actingAs && !store.isAdmin }
        assertTrue(compose.onAllNodes(hasText("Admin")).fetchSemanticsNodes().isEmpty())
        idle()
        tap("Back to my role")
        waitFor("Admin")
        assertTrue(ada.admin && !ada.actingAs)
    }

    /** Bob claims admin on the You tab's Admin page; a wrong code is refused. */
    @Test
    fun claimAdmin() {
        logIn("Bob", "secret2")
        compose.onNodeWithText("You").performClick()
        tap("Admin")
        type("Admin code", "guess")
        tap("Unlock")
        waitFor("That code isn't right.")
        assertFalse(bob.admin)
        idle()
        compose.onNode(hasText("Admin code") and hasSetTextAction()).performTextReplacement(room.adminCode)
        tap("Unlock")
        until { bob.admin }
        waitFor("Open admin panel")
    }
}
