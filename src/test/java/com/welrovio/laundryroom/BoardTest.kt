package com.welrovio.laundryroom

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.welrovio.laundryroom.stub.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The floor's board, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class BoardTest : ScreenTest() {
    private val room get() = server.room
    private val ada = room.addUser("Ada", "secret1", "0912", null)
    private val bo = room.addUser("Bo", "secret2", "0913", null)

    init {
        server.settings.messageBoard = true
    }

    private fun post(user: User, text: String, anon: Boolean = false) =
        room.act(user, "/api/board", mapOf("text" to text, "anon" to anon, "visibility" to "floor"))

    /** Logs Ada in and opens the board from the floor's Posts card. */
    private fun openBoard() {
        logIn("Ada", "secret1")
        tap("Notes, questions and complaints for the floor")
        waitFor("Notes, questions and complaints for everyone here. Official news is in the announcements on the home page.")
        until { store.messageBoard != null }
    }

    /** Opens the menu of the newest post. */
    private fun postMenu() {
        idle()
        compose.onAllNodesWithContentDescription("More").onFirst().performScrollTo().performClick()
    }

    /** Bo's post shows with its replies folded to the last two, and "Show all" unfolds them. */
    @Test
    fun readTheBoard() {
        post(bo, "Who left a blue sock in washer 2?")
        val id = room.posts.single().id
        (1..4).forEach { room.act(ada, "/api/board/reply", mapOf("post" to id, "text" to "Not me $it", "anon" to false)) }
        openBoard()
        waitFor("Who left a blue sock in washer 2?")
        waitFor("Show all 4 replies")
        assertTrue(compose.onAllNodes(hasText("Not me 1")).fetchSemanticsNodes().isEmpty())
        tap("Show all 4 replies")
        waitFor("Not me 1")
    }

    /** The floor's New post button opens the board's form; an anonymous post is stored as anonymous and only its author is told it's theirs; deleting it removes it. */
    @Test
    fun writeAnAnonymousPostAndDeleteIt() {
        logIn("Ada", "secret1")
        tap("✏️ New post")
        waitFor("Post anonymously")
        compose.onNodeWithText("Post").performScrollTo().assertIsNotEnabled()
        compose.onNode(hasText("What needs doing, loss, found, or a quick thank you?") and hasSetTextAction()).performTextInput("The dryer filter is full")
        tap("Post anonymously")
        tap("Post")
        waitFor("Only you know this is yours")
        val stored = room.posts.single()
        assertEquals(listOf(ada.uid, "The dryer filter is full", true), listOf(stored.uid, stored.text, stored.anon))

        postMenu()
        confirm("Delete my post")
        confirm("Delete")
        until { room.posts.isEmpty() }
        waitFor("Nothing here yet. Write the first post.")
    }

    /** The sixth post of a day is refused, and the draft stays for later. */
    @Test
    fun aSixthPostInADayIsRefused() {
        repeat(5) { post(ada, "Note $it") }
        openBoard()
        compose.onNode(hasText("What needs doing, loss, found, or a quick thank you?") and hasSetTextAction()).performTextInput("One more")
        tap("Post")
        waitFor("You can post 5 times a day.")
        assertEquals(5, room.posts.size)
        waitFor("One more")
    }

    /** A reply under Bo's post is stored and shows; Ada deletes it from its options. */
    @Test
    fun replyAndDeleteTheReply() {
        post(bo, "Anyone up for a movie night?")
        openBoard()
        tap("↩ Reply")
        compose.onNode(hasText("Write a reply…") and hasSetTextAction()).performTextInput("Count me in")
        tap("Reply")
        waitFor("Count me in")
        val p = room.posts.single()
        assertEquals(listOf(ada.uid to "Count me in"), p.replies.map { it.uid to it.text })

        idle()
        compose.onNodeWithContentDescription("Options for this reply").performScrollTo().performClick()
        confirm("Delete my reply")
        confirm("Delete")
        until { p.replies.isEmpty() }
    }

    /** Reporting Bo's post reaches the admins, and the offer to block him blocks him. */
    @Test
    fun reportAPostThenBlockTheAuthor() {
        post(bo, "Buy my old bike, cheap")
        openBoard()
        postMenu()
        confirm("Report the post")
        confirm("Harassment")
        confirm("Block")
        until { bo.uid in ada.blocked }
        assertTrue(room.asks.any { it.title == "A post was reported" && it.body == "harassment" })
        waitFor("Nothing here yet. Write the first post.")
    }

    /** The admin asks who wrote an anonymous post, is refused a safety reveal without a reason, then removes the post. */
    @Test
    fun adminAsksWhoWroteItAndRemovesThePost() {
        post(bo, "Someone keeps taking my detergent", anon = true)
        openBoard()
        postMenu()
        confirm("Ask who wrote it (admin)")
        type("Why do you need to know? (they see this)", "It names a neighbour")
        confirm("Ask the author")
        waitFor("You asked who wrote it (It names a neighbour). Waiting for the author")
        assertTrue(room.asks.any { it.kind == "reveal" && it.uid == bo.uid })

        postMenu()
        confirm("Reveal the author (safety)")
        type("Why is this a safety issue?", "A threat")
        confirm("Reveal")
        waitFor("Write why, in at least a sentence.")
        assertTrue(room.safetyLog.isEmpty())

        postMenu()
        confirm("Remove the post (admin)")
        confirm("Remove")
        until { room.posts.isEmpty() }
        assertTrue(room.notes.any { it.uid == bo.uid && it.title == "An admin removed your post" })
    }

    /** With a second floor in the building, Ada opens her post to the whole building, and the change is logged. */
    @Test
    fun changeWhoCanSeeAPost() {
        server.settings.otherFloors += "1000" to "10th floor"
        post(ada, "Lost keys near the lift")
        openBoard()
        postMenu()
        confirm("Who can see it")
        confirm("The whole building")
        waitFor("Visible to the whole building")
        val p = room.posts.single()
        assertEquals("building", p.visibility)
        assertEquals("floor", p.log.single()["from"])
    }

    /** A post's share button offers its poster and its link; the link is the post's deep link on the floor. */
    @Test
    fun shareAPostsLink() {
        post(bo, "Free plant to a good home")
        openBoard()
        compose.onNodeWithContentDescription("Share the post").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Share the link") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The poster fills the dialog on the test's small screen, so the link button is pressed by its action.
        compose.onNode(hasText("Share the link") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        val chooser = shadowOf(compose.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Free plant to a good home\n${server.url}/0900/posts/${room.posts.single().id}", sent.getStringExtra(Intent.EXTRA_TEXT))
    }
}
