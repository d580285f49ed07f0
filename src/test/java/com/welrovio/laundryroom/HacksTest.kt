package com.welrovio.laundryroom

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.welrovio.laundryroom.store.FacilityPage
import com.welrovio.laundryroom.store.Phase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Life hacks and the laundry tips sheet, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HacksTest : ScreenTest() {
    private val room get() = server.room
    private val laundry get() = "${server.settings.floor}LARM"

    private fun gone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    /** Taps [text] outside a scrolling column. */
    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    /** Logs Ada in and opens the laundry room's machines. */
    private fun openLaundry() {
        room.addUser("Ada", "secret1", "0912", null)
        logIn("Ada", "secret1")
        tap("Laundry room")
        waitFor("Washer 2")
    }

    /** The laundry room's hacks link opens its hacks; the chips filter them; a hack opens and leads to its facility. */
    @Test
    fun browseHacksAndGoToTheirFacility() {
        room.addHack("laundry", "Dry towels flat", "They dry in half the time.", laundry, "🛁")
        room.addHack("kitchen", "Freeze the bread", "Slice it first.")
        openLaundry()
        press("💡 1 laundry hacks")
        waitFor("Hall B laundry hacks")
        waitFor("Dry towels flat")
        assertEquals(0, compose.onAllNodesWithText("Freeze the bread").fetchSemanticsNodes().size)
        tap("Kitchen")
        waitFor("Freeze the bread")
        gone("Dry towels flat")
        tap("All")
        tap("Dry towels flat")
        waitFor("They dry in half the time.")
        tap("Hall B laundry ›")
        compose.waitUntil(10_000) { store.facilityPage == FacilityPage.Laundry }
        waitFor("Washer 2")
    }

    /** A washer's Tips open its tools: the dose follows the load, a care label and a fabric explain themselves, and the sheet leads to the laundry hacks. */
    @Test
    fun laundryTipsForAWasher() {
        room.addHack("laundry", "Dry towels flat", "They dry in half the time.", laundry)
        openLaundry()
        until { store.tips != null }
        compose.onAllNodesWithText("Tips")[0].performScrollTo().performClick()
        waitFor("How much detergent?")
        assertEquals(room.tipsVersion, store.tips!!.version)
        waitFor("Good load")
        compose.onNodeWithContentDescription("60 ml liquid").assertExists()
        compose.onNodeWithContentDescription("1 pod").assertExists()
        tap("🛁 Towels")
        waitFor("Too full: split it into two loads")
        compose.onNodeWithContentDescription("2 pods").assertExists()
        compose.onNodeWithContentDescription("Hand wash only.").performScrollTo().performClick()
        waitFor("Hand wash only.")
        compose.onNodeWithContentDescription("Wool: Careful").performScrollTo().performClick()
        waitFor("Wool cycle at 30°, no spin.")
        waitFor("Socks in a net")
        tap("💡 All 1 laundry hacks")
        waitFor("Hall B laundry hacks")
        waitFor("Dry towels flat")
        assertEquals(FacilityPage.Hacks(laundry), store.facilityPage)
    }

    /**
     * The hacks load without a session each time the page finds none cached: gone since the room's
     * state came, the server refuses (404) and the page says so, the session kept; after a pull to
     * refresh a facility without hacks says so, and All shows the rest.
     */
    @Test
    fun hacksGoneSinceTheStateCame() {
        room.addHack("laundry", "Dry towels flat", null, laundry)
        openLaundry()
        room.hacks.clear()
        press("💡 1 laundry hacks")
        waitFor("The server doesn't have life hacks yet.")
        assertEquals(Phase.Ready, store.phase)
        room.addHack("kitchen", "Freeze the bread", "Slice it first.")
        compose.onNodeWithText("The server doesn't have life hacks yet.").performTouchInput { swipeDown(startY = centerY, endY = centerY + 1200f) }
        waitFor("No hacks here yet. An admin can add them on the web page.")
        assertEquals(FacilityPage.Hacks(laundry), store.facilityPage)
        tap("All")
        waitFor("Freeze the bread")
    }
}
