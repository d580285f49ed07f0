package com.welrovio.laundryroom

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FloorPage
import com.welrovio.laundryroom.stub.Note
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The floor home's pages, inbox cards, note groups and room number, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class FloorTest : ScreenTest() {
    /** A floor card opens its page, and Back comes home; the card of your running machine opens the laundry room. */
    @Test
    fun aCardOpensItsPageAndBackComesHome() {
        server.settings.messageBoard = true
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        server.room.act(ada, "/api/checkin", mapOf("machine" to 2, "minutes" to 30))
        logIn("Ada", "secret1")
        tap("Posts")
        compose.runOnIdle { assertEquals(FloorPage.Posts, store.floorPage) }
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitFor("Your Washer 2")
        assertNull(store.floorPage)
        tap("Your Washer 2")
        compose.runOnIdle { assertEquals(AppTab.Facilities, store.tab) }
    }

    /** OK takes an inbox card away and the server marks it seen; a note group opens its page. */
    @Test
    fun dismissAnInboxCardAndOpenANoteGroup() {
        server.settings.messageBoard = true
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        val done = Note(901, ada.uid, "Washer 1 is done", "Take your laundry out.", "done", null, "/laundry")
        server.room.notes += listOf(done, Note(902, ada.uid, "Bo replied", "Sounds good", "reply", null, null),
            Note(903, ada.uid, "Cy replied", "Me too", "reply", null, null))
        logIn("Ada", "secret1")
        waitFor("Washer 1 is done")
        tap("OK")
        compose.onNodeWithText("Washer 1 is done").assertDoesNotExist()
        compose.waitUntil(5_000) { done.seen }

        tap("2 new replies to your posts")
        compose.runOnIdle { assertEquals(FloorPage.Posts, store.floorPage) }
    }

    /** The app asks once for the room, says a wrong one, and a new room waits for an admin. */
    @Test
    fun giveTheRoomNumberAndWaitForAnAdmin() {
        server.settings.roomRequired = true
        server.settings.verifyRooms = true
        server.room.addUser("Bo", "secret1", "0901", null)
        val ada = server.room.addUser("Ada", "secret1", null, null)
        logIn("Ada", "secret1")
        waitFor("Your room number")
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        field.performTextInput("12")
        confirm("Save")
        waitFor("Write your room number, like 0912.")
        field.performTextReplacement("0912")
        confirm("Save")
        waitFor("Waiting for an admin")
        assertEquals("0912", ada.room)
        assertFalse(ada.verified)
    }
}
