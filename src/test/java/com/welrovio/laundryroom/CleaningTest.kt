/*
 * Tests the cleaning team page against the stub server's team. The class fields add Ada and Bo,
 * and init turns the team on with a group and an upcoming day for each before any test logs in.
 * Each test seeds extra requests, favours owed or members straight into the team's lists before
 * openCleaning, so the page loads them, then presses buttons and checks both the message shown and
 * what the server stored: requests, covers, excuses, favours owed and notes.
 */
package com.welrovio.laundryroom

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import com.welrovio.laundryroom.stub.CleanDay
import com.welrovio.laundryroom.stub.CleanGroup
import com.welrovio.laundryroom.stub.CleanRequest
import com.welrovio.laundryroom.stub.Iou
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cleaning team, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class CleaningTest : ScreenTest() {
    /**
     * Property initializers run in order before init, so Ada and Bo exist by the time the groups
     * name them.
     */
    private val ada = server.room.addUser("Ada", "secret1", "0912", null)
    private val bo = server.room.addUser("Bo", "secret2", "0913", null)
    private val team = server.room.cleaningTeam
    /**
     * Taken in the room's zone so the day offsets agree with the server's calendar.
     */
    private val today = LocalDate.now(server.room.zone)
    /**
     * Ada's day is tomorrow and Bo's three days out.
     */
    private val adaDay = CleanDay(today.plusDays(1), 1)
    private val boDay = CleanDay(today.plusDays(3), 2)

    init {
        team.on = true
        // Ada leads Corridor A, which the page reports as "lead: you".
        team.groups += CleanGroup(1, "Corridor A", "Kitchen", mutableListOf(ada.uid), lead = ada.uid)
        team.groups += CleanGroup(2, "Corridor B", "Bathrooms", mutableListOf(bo.uid))
        team.days += listOf(adaDay, boDay)
    }

    /** From the Floor's cleaning card to the team page. */
    private fun openCleaning(name: String, password: String) {
        logIn(name, password)
        tap("Cleaning team")
        waitFor("CLEANING DAYS")
        idle()
    }

    /**
     * Taps a button of a card's sideways-scrolling button row. Robolectric lays such a row inside the
     * page's scrolling column out at no size, so the tap goes to the button's click action.
     */
    private fun press(text: String) =
        compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun theTeamPageShowsYourTurnAndWhoSeesYourNumbers() {
        openCleaning("Ada", "secret1")
        waitFor("You're in Corridor A (lead: you).")
        waitFor("You clean: Kitchen.")
        tap("Everyone")
        // Tapping Everyone changes who sees Ada's totals; the wait ends once the server records
        // members for her.
        compose.waitUntil(10_000) { team.totals[ada.uid] == "members" }
        idle()
    }

    @Test
    fun askBoForACoverAndWithdrawIt() {
        openCleaning("Ada", "secret1")
        press("Find a cover")
        confirm("Bo")
        waitFor("Asked. You'll get a notification.")
        // single fails unless exactly one request was stored.
        val r = team.requests.single()
        assertEquals(listOf("cover", ada.uid, bo.uid), listOf(r.kind, r.from, r.to))
        assertTrue(server.room.notes.any { it.uid == bo.uid && it.title == "Ada asks you about ${adaDay.label()}" })
        idle()
        waitFor("YOU ASKED")
        press("Withdraw")
        waitFor("Request withdrawn.")
        assertTrue(team.requests.isEmpty())
    }

    @Test
    fun boCoversAdasDayAndSheOwesHimOne() {
        // A cover request from Ada for her day, addressed to Bo, so Bo's page opens with it
        // waiting for him.
        team.requests += CleanRequest(7, "cover", ada.uid, adaDay.day, null, bo.uid, null)
        openCleaning("Bo", "secret2")
        waitFor("WAITING FOR YOU")
        press("Yes")
        waitFor("Thanks! Ada knows.")
        // Bo now holds Ada's place on her day, and the cover leaves one favour owed from Ada to
        // Bo.
        assertEquals(bo.uid, adaDay.covers[ada.uid])
        assertEquals(listOf(ada.uid to bo.uid), team.ious.map { it.debtor to it.creditor })
        waitFor("You cover for Ada.")
        waitFor("Ada owes you")
    }

    @Test
    fun excuseADayAndTakeItBack() {
        openCleaning("Ada", "secret1")
        press("I can't come")
        waitFor("You said you can't come.")
        // The excuse is kept per day as a set of member ids.
        assertTrue(ada.uid in adaDay.excused)
        idle()
        press("I can come after all")
        waitFor("You're back on for ${adaDay.label()}.")
        assertTrue(adaDay.excused.isEmpty())
    }

    @Test
    fun askAdaToRepayAFavour() {
        // Ada owes Bo a favour, so Bo's page shows her with an Ask to repay button.
        team.ious += Iou(3, ada.uid, bo.uid, adaDay.day)
        openCleaning("Bo", "secret2")
        waitFor("Ada owes you")
        press("Ask to repay")
        waitFor("We reminded Ada.")
        assertTrue(server.room.notes.any { it.uid == ada.uid && it.title == "Bo asks you to repay a favour" })
    }

    @Test
    fun aNoticeToTheGroupGoesOutButAnEmptyOneCannot() {
        val cy = server.room.addUser("Cy", "secret3", "0914", null)
        // Index 1 is Corridor B, Bo's group, so Cy becomes the only other member to receive the
        // notice.
        team.groups[1].members += cy.uid
        openCleaning("Bo", "secret2")
        waitFor("🧹 Send a cleaning notice")
        // Send stays disabled until a message is typed.
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNode(hasText("What are you asking?") and hasSetTextAction()).performTextInput("Bins out tonight")
        tap("Send")
        waitFor("Sent.")
        // Cy, in Bo's group, is told; Ada is not; one notice of three is used.
        assertEquals(listOf(cy.uid), server.room.notes.filter { it.body == "Bins out tonight" }.map { it.uid })
        waitFor("Goes to your group right away. 2 left today. People can turn these off.")
    }

    @Test
    fun aCoverAtTheFavourLimitIsRefused() {
        // Two favours owed by Ada, the count at which the page tells her to cover someone first.
        team.ious += listOf(Iou(1, ada.uid, bo.uid, null), Iou(2, ada.uid, bo.uid, null))
        openCleaning("Ada", "secret1")
        waitFor("You owe 2 favours. Cover for someone before asking for another cover.")
        press("Find a cover")
        // Even the open swap-board choice is refused at the limit, so no request is stored.
        confirm("Anyone: put it on the swap board")
        waitFor("You already owe 2 favours: cover for someone first.")
        assertTrue(team.requests.isEmpty())
    }

    /**
     * Formats a day as weekday, day of month and month abbreviation in English, whatever the
     * device locale, to match the texts the page and notes use.
     */
    private fun CleanDay.label() = day.format(java.time.format.DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.ENGLISH))
}
