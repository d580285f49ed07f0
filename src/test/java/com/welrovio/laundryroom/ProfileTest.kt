/*
 * Drives the You tab's profile, avatar and status dialogs through the real screen against the stub
 * server. Every test starts from you(), which adds Ada, logs her in and waits for the tab's loads
 * to end. Most steps open a dialog and pick an option with tapInDialog, and the test then reads
 * Ada's stub account to see what the server stored. A photo comes in by answering the picker's
 * activity result with a content URI whose bytes the test registers. The status tests place their
 * dates in the server's time zone.
 */
package com.welrovio.laundryroom

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.welrovio.laundryroom.stub.User
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.time.ZoneId
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The profile, the avatar and the status, from the You tab against the stub server. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest : ScreenTest() {
    /** Ada logs in and opens the You tab; her account. */
    private fun you(): User {
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        waitFor("Set your status")
        // The store takes one action at a time: the You tab's loads end before the test acts.
        idle()
        return ada
    }

    /** Taps [text] in a dialog once the dialog shows it. */
    private fun tapInDialog(text: String) {
        // Substring matching finds an option by part of its label, and the dialog ancestor keeps
        // same-text nodes on the page behind it from matching.
        val node = hasText(text, substring = true) and hasAnyAncestor(isDialog())
        // A dialog can appear after the tap that opens it returns, so this waits until at least
        // one node matches before clicking.
        until { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(node).performClick()
    }

    @Test
    fun aNicknameAndWhoSeesItAreSaved() {
        val ada = you()
        tap("Profile")
        waitFor("Save profile")
        // The first editable field on the Profile page takes the nickname.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Ada the washer")
        tap("Save profile")
        waitFor("Profile saved.")
        assertEquals("Ada the washer", ada.nickname)
        idle()

        // Several nodes can read 👥 Floor; the first is scrolled into view and tapped to choose who
        // sees the nickname.
        compose.onAllNodes(hasText("👥 Floor")).onFirst().performScrollTo().performClick()
        tapInDialog("Only admins")
        waitFor("🛡️ Admins")
        // The choice is stored per field: Ada's privacy maps nickname to admins.
        assertEquals("admins", ada.privacy["nickname"])
    }

    @Test
    fun anEmojiAvatarThenACroppedPhoto() {
        val ada = you()
        tap("Profile")
        waitFor("Save profile")
        tap("Emoji")
        tap("🦊")
        tap("Save avatar")
        waitFor("Avatar saved.")
        assertEquals("🦊", ada.avatarEmoji)
        idle()

        val picture = Uri.parse("content://pictures/ada.png")
        // A real 300 by 200 RGB PNG, encoded in memory, so the app has an image to decode and
        // crop.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Any read of the picture URI through the activity's content resolver now gets these
        // bytes.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(picture) { png.inputStream() }
        tap("Choose a photo")
        val activity = shadowOf(compose.activity)
        // Answers the picker that Choose a photo started, as if Ada had picked the picture.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picture))
        waitFor("Crop")
        tapInDialog("Crop")
        waitFor("Photo saved.")
        // ada.photo names the upload in the server's media, and the stored bytes are not empty.
        assertTrue(server.room.media.getValue(ada.photo!!).isNotEmpty())
    }

    @Test
    fun aStatusShowsOnTheYouTabUntilCleared() {
        val ada = you()
        tap("Your status")
        tapInDialog("🏠 At home")
        // Until Ada changes it, so the test doesn't meet the end of the day.
        tapInDialog("I change it")
        tapInDialog("Confirm")
        waitFor("Status set.")
        assertEquals("home", ada.status?.get("kind"))
        // Excludes the dialog's own option, so only the status shown on the You tab matches.
        val shown = hasText("🏠 At home") and !hasAnyAncestor(isDialog())
        until { compose.onAllNodes(shown).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(shown).performScrollTo().performClick()
        waitFor("Clear my status")
        // The unmerged tree is searched so that this text's own node is clicked, not a node it is
        // merged into.
        compose.onNode(hasText("Clear my status"), useUnmergedTree = true).performClick()
        waitFor("Status cleared.")
        waitFor("Set your status")
        assertNull(ada.status)
    }

    /** The status dialog starts from the status set, which comes with the profile it loads. */
    @Test
    fun theStatusDialogStartsFromTheStatusSet() {
        val ada = you()
        // Set on the server after the tab has loaded, so the dialog has to take it from what it
        // loads when it opens.
        ada.status = mapOf("kind" to "custom", "emoji" to "🎸", "label" to "Band practice", "text" to "Band practice")
        tap("Your status")
        val field = hasText("Band practice") and hasSetTextAction() and hasAnyAncestor(isDialog())
        until { compose.onAllNodes(field).fetchSemanticsNodes().isNotEmpty() }
    }

    /** A custom status needs its text; an away status over a cleaning day asks who covers it. */
    @Test
    fun statusRules() {
        val ada = you()
        // Two days ahead in the server's time zone, added to Ada's cleaning days.
        val day = LocalDate.now(ZoneId.of(server.settings.timeZone)).plusDays(2)
        ada.duties += day
        tap("Your status")
        tapInDialog("💬 Something else")
        tapInDialog("Confirm")
        waitFor("Write what you're up to.")
        // A custom status with no text is refused, and nothing is stored.
        assertNull(ada.status)
        idle()

        tap("Your status")
        tapInDialog("🧳 Away")
        // LocalDate prints as year-month-day, which is the form typed into the To field.
        compose.onNode(hasText("To") and hasSetTextAction()).performTextInput(day.toString())
        tapInDialog("Confirm")
        waitFor("Find someone to cover?")
        idle()
        tapInDialog("Open the cleaning team")
        waitFor("Cleaning team")
        // The away status is stored despite the cleaning day, ending on the date typed.
        assertEquals(day.toString(), ada.status?.get("to"))
    }
}
