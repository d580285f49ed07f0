package com.welrovio.laundryroom

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Admin page's safety contacts, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class AdminSafetyTest : ScreenTest() {
    private val room get() = server.room

    /** Where the text [text] sits on the screen, top to bottom. */
    private fun y(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    /** The admin moves a contact up, is refused an empty phone, saves a new one, removes a contact and unbans a member. */
    @Test
    fun safetyContacts() {
        room.addUser("Ada", "secret1", "0912", null)
        val bob: User = room.addUser("Bob", "secret2", "0913", null)
        room.safety.contacts += mapOf("id" to 2, "emoji" to "🏥", "label" to "Student health", "phone" to "018-000 11")
        room.safety.banned[bob.uid] = "Friday"
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        tap("Admin"); tap("Open admin panel")
        tap("Safety contacts")
        waitFor("Student health")
        idle()

        tap("↑")
        until { room.safety.contacts.map { it["id"] } == listOf(2, 1) }
        // The list on screen follows once the page has reloaded.
        compose.waitUntil(10_000) { y("Student health") < y("Campus security") }

        compose.onAllNodes(hasText("Edit"))[0].performScrollTo().performClick()
        val phone = compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[1]
        phone.performTextReplacement("")
        confirm("Save")
        waitFor("Write the phone number.")
        assertEquals("018-000 11", room.safety.contacts[0]["phone"])
        idle()
        phone.performTextReplacement("018-555 12")
        confirm("Save")
        until { room.safety.contacts[0]["phone"] == "018-555 12" }
        waitFor("018-555 12")

        compose.onAllNodes(hasText("Remove"))[1].performScrollTo().performClick()
        confirm("Remove")
        until { room.safety.contacts.size == 1 }

        tap("Unban")
        until { room.safety.banned.isEmpty() }
        waitFor("Nobody is banned.")
        assertEquals(listOf("Student health"), room.safety.contacts.map { it["label"] })
    }
}
