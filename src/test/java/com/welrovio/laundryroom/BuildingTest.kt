/*
 * Drives the floor home and building page through MainActivity's screen against the stub server
 * from ScreenTest, checking both what is drawn and what the server stored. Card order is judged
 * from on-screen heights with above, and dialog links that fall off screen are pressed through
 * their click action. Layouts are stored per member and page under a uid-to-page key, so the floor
 * and building pages keep separate orders and hidden cards, while the shared default sits in
 * server.room.homeDefault. Each check first waits on store state, then lets Compose go idle before
 * reading positions.
 */
package com.welrovio.laundryroom

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.ui.saveHomeOrderForEveryone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Arranging the floor and building pages, the building view and switching floors. */
@RunWith(RobolectricTestRunner::class)
class BuildingTest : ScreenTest() {
    /**
     * The floor cards' default order, top to bottom; the tests derive expected orders from it with
     * drop and reversed.
     */
    private val floorCards = listOf("laundry", "members", "cleaning", "posts", "events", "hacks")

    /** Whether the card titled [a] stands above the one titled [b] on the page. */
    private fun above(a: String, b: String) =
        compose.onNodeWithText(a).fetchSemanticsNode().positionInRoot.y < compose.onNodeWithText(b).fetchSemanticsNode().positionInRoot.y

    /** Clicks a dialog's link by its action: at the default screen size the links fall below the dialog's edge. */
    private fun press(label: String) =
        compose.onNode(hasText(label) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun arrangeTheFloorPageResetItAndMakeItEveryonesDefault() {
        server.settings.messageBoard = true
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        logIn("Ada", "secret1")
        waitFor("Posts")
        assertTrue(above("Laundry room", "Posts"))

        tap("↕ Edit the floor page")
        // Clicks Move up at rows 3, 2 and 1 in turn, so posts climbs from fourth to first: posts,
        // laundry, members, cleaning, events, hacks.
        repeat(3) { compose.onAllNodesWithContentDescription("Move up")[3 - it].performClick() }
        // The third switch in the new order belongs to members, which is why the saved hidden list
        // below is just members.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[2].performClick()
        confirm("Save")
        // Waiting on the store alone is not enough, because the cards are measured only after the
        // recomposition that waitForIdle lets finish.
        until { store.state?.home?.mine == true }
        compose.waitForIdle()
        assertTrue(above("Posts", "Laundry room"))
        val saved = server.room.layouts.getValue(ada.uid to "floor")
        assertEquals(listOf("posts", "laundry", "members", "cleaning", "events", "hacks"), saved.order)
        assertEquals(listOf("members"), saved.hidden)

        tap("↕ Edit the floor page")
        // Resetting drops Ada's own layout, so the store reports mine as false again and the
        // default order returns.
        press("Back to the floor's default")
        until { store.state?.home?.mine == false }
        compose.waitForIdle()
        assertTrue(above("Laundry room", "Posts"))

        tap("↕ Edit the floor page")
        // Starts from the default order after the reset: moving the first card down gives members,
        // laundry, then the rest unchanged.
        compose.onAllNodesWithContentDescription("Move down")[0].performClick()
        press("Admin: make this order everyone's default")
        waitFor("Everyone's page starts in this order now.")
        // members and laundry swapped, then floorCards from cleaning on: members, laundry,
        // cleaning, posts, events, hacks.
        assertEquals(listOf("members", "laundry") + floorCards.drop(2), server.room.homeDefault)
    }

    @Test
    fun onlyAnAdminMakesEveryonesDefault() {
        server.room.addUser("Ada", "secret1", "0912", null)
        server.room.addUser("Bob", "secret2", "0913", null)
        logIn("Bob", "secret2")
        tap("↕ Edit the floor page")
        waitFor("Edit the floor page")
        // For Bob the admin link is not drawn at all.
        assertEquals(0, compose.onAllNodes(hasText("Admin: make this order everyone's default")).fetchSemanticsNodes().size)
        confirm("Cancel")

        // Calls the save directly, past the hidden link, so the server's own refusal is what is
        // checked; the default stays unset.
        store.launch { saveHomeOrderForEveryone(store, floorCards.reversed()) }
        waitFor("Only an admin can change everyone's page.")
        assertNull(server.room.homeDefault)
    }

    @Test
    fun seeTheBuildingAndSwitchFloors() {
        // Adds a second floor with code 1000 for the header's picker to offer.
        server.settings.otherFloors += "1000" to "10th floor"
        server.room.announce("The water is off on Friday morning")
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        logIn("Ada", "secret1")

        tap("9th floor")
        compose.onNodeWithText("10th floor").performClick()
        until { store.state?.floor?.code == "1000" }
        compose.waitForIdle()
        // Exactly one node means the picker closed and only the header now names the new floor.
        assertEquals(1, compose.onAllNodesWithText("10th floor").fetchSemanticsNodes().size)
        assertEquals("1000", ApiClient.viewFloor)
        // The server answered for the floor the header named: away from the member's own laundry room.
        assertTrue(store.state!!.floor!!.awayFromLaundry)

        tap("Building")
        waitFor("The water is off on Friday morning")
        // The building page is arranged on its own: turning the announcements off hides them there.
        tap("↕ Edit the building page")
        // The second switch on the building page belongs to announcements, as the stored hidden
        // list confirms.
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[1].performClick()
        confirm("Save")
        until { store.buildingHome?.layout?.hidden == listOf("announcements") }
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText("The water is off on Friday morning").fetchSemanticsNodes().size)
        // Stored under the building key, leaving Ada's floor layout untouched.
        assertEquals(listOf("announcements"), server.room.layouts.getValue(ada.uid to "building").hidden)
    }
}
