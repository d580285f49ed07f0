/*
 * Each test seeds the stub server's housing model with notices, threads, invoices or incidents,
 * logs a resident in through the ScreenTest helpers, moves through MainActivity's screen, and then
 * checks the server objects that the app changed. The fields and the init block prepare state that
 * every test relies on: one resident who logs in, one staff user, and an extra floor. Each test
 * keeps the same order: seed the server, log in, navigate, then assert against `housing`.
 */
package com.welrovio.laundryroom

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.welrovio.laundryroom.stub.HousingInvoice
import com.welrovio.laundryroom.stub.HousingNoticeSent
import com.welrovio.laundryroom.stub.HousingPost
import com.welrovio.laundryroom.stub.HousingThread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

/** The residents' side of the Housing Office, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class HousingTest : ScreenTest() {
    /**
     * `ada` has a room number and is the only user who logs in, in every test.
     */
    private val ada = server.room.addUser("Ada", "secret1", "0912", "ada@example.com")
    /**
     * `bo` never logs in. Bo is the staff user who signs the notice, and the addressee of the
     * invoice that must stay hidden.
     */
    private val bo = server.room.addUser("Bo", "secret2", null, "bo@example.com")
    private val housing = server.room.housing

    init {
        // Bo's uid is given three permission strings in the housing staff map, and the notice test
        // names Bo as its sender.
        housing.staff[bo.uid] = mutableSetOf("notice", "messages", "invoices")
        // The Housing Office's card stands on the building page.
        server.settings.otherFloors += "1000" to "10th floor"
    }

    @Test
    fun aNoticeOnTheFloorIsReadOnceShown() {
        // The notice is stored with the server clock's now before login, so the app finds it as
        // soon as it fetches.
        housing.notices += HousingNoticeSent(100, "residents", "Fire alarm test", "The alarm rings at 10 on Monday.", bo.uid, server.room.now())
        logIn("Ada", "secret1")
        waitFor("🏢 Fire alarm test")
        // Only the app reporting the notice as read puts Ada's uid in `readers`. waitUntil polls
        // for up to 10 s and fails the test if that never happens.
        compose.waitUntil(10_000) { ada.uid in housing.notices.single().readers }
    }

    @Test
    fun aResidentReadsHousingsAnswerAndWritesAgain() {
        // Thread 100 belongs to Ada and holds two posts, and only the second is flagged true. The
        // building page is expected to count that post as "1 new answer".
        housing.threads += HousingThread(100, ada.uid, "Broken window").apply {
            posts += HousingPost(101, false, "The window in 0912 doesn't close.", server.room.now())
            posts += HousingPost(102, true, "A fixer comes on Tuesday.", server.room.now())
        }
        logIn("Ada", "secret1")
        tap("Building")
        waitFor("1 new answer")
        tap("Message the Housing Office")
        waitFor("A fixer comes on Tuesday.")
        // The box sends nothing until it has text.
        compose.onAllNodesWithText("Send").onFirst().assertIsNotEnabled()
        type("Subject", "Keys")
        type("Write to the Housing Office", "I lost my key.")
        compose.onAllNodesWithText("Send").onFirst().performScrollTo().performClick()
        waitFor("Sent to the Housing Office.")
        // The app creates the new thread, so the test finds it as the only thread whose id is not
        // 100. single fails if the app made none or more than one.
        val fresh = housing.threads.single { it.id != 100 }
        assertEquals("Keys" to "I lost my key.", fresh.subject to fresh.posts.single().text)
        // seenAnswers of 1 shows that opening the conversation marked its one answer as seen.
        assertEquals(1, housing.threads.single { it.id == 100 }.seenAnswers)
    }

    @Test
    fun aResidentSeesTheirInvoicesAndOpensTheOriginal() {
        // The bytes only need to be compared later, not parsed.
        val pdf = "%PDF-1.4 rent".toByteArray()
        // Only Ada's invoice carries a file name and bytes, so it is the only one with an original
        // to open. It falls due ten days ahead.
        housing.invoices += HousingInvoice(100, "ada@example.com", "rent", null, "450.00", LocalDate.now().plusDays(10), "2027-01", "INV-0100", null, "rent.pdf", pdf)
        // Bo's invoice has no file and must never show on Ada's screen, as checked further down.
        housing.invoices += HousingInvoice(101, "bo@example.com", "rent", null, "470.00", LocalDate.now().plusDays(10), "2027-01", "INV-0101", null, null, null)
        logIn("Ada", "secret1")
        tap("Building")
        waitFor("1 to pay")
        tap("Rent and invoices")
        waitFor("Rent · Jan 2027")
        // The search uses substring because the amount sits inside a longer text. No match means
        // Bo's invoice is not listed.
        assertTrue(compose.onAllNodesWithText("470.00 EUR", substring = true).fetchSemanticsNodes().isEmpty())
        tap("Open the original")
        val app = shadowOf(compose.activity)
        // The download runs off the main thread: let the screen idle until the viewer is asked for.
        for (i in 0 until 100) {
            if (app.peekNextStartedActivity() != null) break
            Thread.sleep(100)
            compose.waitForIdle()
        }
        // nextStartedActivity takes the intent that the loop only peeked at.
        assertEquals("application/pdf", app.nextStartedActivity.type)
        // The app writes the download under cacheDir/share with the invoice's file name, and the
        // bytes must match the seeded ones exactly.
        assertEquals(pdf.toList(), File(compose.activity.cacheDir, "share/rent.pdf").readBytes().toList())
    }

    @Test
    fun anIncidentIsReportedWithATitleAndTakenToHousing() {
        server.room.safety.faultReports = false
        logIn("Ada", "secret1")
        // The Housing Office's card on the building page leads to the floor's incidents.
        tap("Building")
        waitFor("🚩 Report a problem")
        // The first tap on this label opens the empty incidents page. The second tap, on the same
        // label, opens the report dialog.
        tap("🚩 Report a problem")
        waitFor("Nothing reported.")
        tap("🚩 Report a problem")
        // Without a title the server refuses it, and the dialog stays for another try.
        confirm("Report")
        waitFor("Say what's wrong.")
        assertTrue(housing.incidents.isEmpty())
        idle()
        type("What's wrong?", "Leaking tap")
        // The facility is chosen by its shown name. The server stores it as the id checked below.
        confirm("Hall B laundry")
        confirm("Report")
        waitFor("Reported. Everyone on the floor can see it.")
        val inc = housing.incidents.single()
        // The test never picks a category, so "broken" is what arrives when none is chosen.
        assertEquals(listOf("broken", "0900LARM", ada.uid), listOf(inc.category, inc.facility, inc.uid))
        waitFor("Report to Housing")
        tap("Report to Housing")
        waitFor("Reported to Housing")
        assertTrue(inc.housing)
    }
}
