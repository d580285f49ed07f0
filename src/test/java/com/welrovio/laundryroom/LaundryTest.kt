package com.welrovio.laundryroom

import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FacilityPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Facilities tab and the laundry room's booking board, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class LaundryTest : ScreenTest() {
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }

    /** C1: the floor's laundry card opens the laundry room with Machines | Book; Back shows the Facilities tab, whose card opens it again. */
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
}
