package com.welrovio.laundryroom

import android.content.Intent
import android.net.Uri
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.FacilityPage
import com.welrovio.laundryroom.store.FloorPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Links that open the app on a page. `MachineLinks` splits a link's path at characters that
 * are blank in the code, so the whole path is one segment: `/laundry` names no route, a bare word
 * like `laundry` does.
 */
@RunWith(RobolectricTestRunner::class)
class LinksTest : ScreenTest() {
    init {
        server.room.addUser("Ada", "secret1", "0912", null)
    }

    /** Opens [link] the way Android hands a VIEW intent to the running (single-top) MainActivity: through its onNewIntent. */
    private fun view(link: String) {
        val start = compose.activity.intent
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        // The test's ActivityScenario knows its activity by the intent that started it.
        compose.activity.intent = start
        compose.waitForIdle()
    }

    /** A bare word reaches its page; a notification's `laundry://open/…` link and a machine's link leave the screen as it was. */
    @Test
    fun linksReachThePagesTheirWholePathNames() {
        logIn("Ada", "secret1")
        view("laundry")
        waitFor("Washer 2")
        assertEquals(listOf(AppTab.Facilities, FacilityPage.Laundry), listOf(store.tab, store.facilityPage))
        view("safety")
        waitFor("Safety")
        assertEquals(listOf(AppTab.Floor, FloorPage.Safety), listOf(store.tab, store.floorPage))
        view("0900")
        assertEquals(listOf(AppTab.Floor, null), listOf(store.tab, store.floorPage))

        view("laundry://open/laundry")
        view("laundry://open/m/${server.room.machines[0].link}")
        view("nowhere")
        assertEquals(listOf(AppTab.Floor, null, null), listOf(store.tab, store.floorPage, store.pendingMachineLink))
    }
}
