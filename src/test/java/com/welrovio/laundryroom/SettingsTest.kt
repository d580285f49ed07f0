package com.welrovio.laundryroom

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welrovio.laundryroom.data.Texts
import com.welrovio.laundryroom.services.AppIcons
import com.welrovio.laundryroom.services.InstallReceiver
import com.welrovio.laundryroom.store.AppTab
import com.welrovio.laundryroom.store.Prefs
import com.welrovio.laundryroom.stub.Release
import com.welrovio.laundryroom.stub.sha256
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The You tab's settings and app updates, on MainActivity's screen against the stub server. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : ScreenTest() {
    private val ada = server.room.addUser("Ada", "secret1", "0912", null)
    private val apk = ByteArray(3_000) { it.toByte() }

    /** Logs Ada in and opens the You tab's [row]. */
    private fun openYou(row: String) {
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        tap(row)
    }

    /** A theme picked is Ada's own, the admin makes it everyone's default, and the launcher icon switches. */
    @Test
    fun pickAThemeMakeItTheDefaultAndSwitchTheIcon() {
        openYou("Appearance")
        tap("Forest")
        waitFor("Make Forest everyone's default")
        // The pick shows at once; the save follows.
        until { ada.theme == "forest" }
        tap("Make Forest everyone's default")
        confirm("Make default")
        waitFor("Floor default")
        until { server.room.themeDefault == "forest" }

        tap("Little lift")
        assertEquals("lift", AppIcons.current(compose.activity))
    }

    /** A language picked is marked and saved to the account. */
    @Test
    fun chooseALanguage() {
        openYou("Language")
        tap("English")
        until { ada.language == "en" }
        compose.onNodeWithText("✓").assertExists()
    }

    /** The first-run setup is done once; a reminder switch is kept; Calendar refused shows the alert. */
    @Test
    fun switchRemindersAndMeetARefusedPermission() {
        openYou("Notifications")
        assertTrue(Prefs.get(compose.activity).didShowSetup)
        tap("Alarm for my bookings")
        waitFor("Ring")
        assertTrue(store.bookingAlarmOn && Prefs.get(compose.activity).bookingAlarmOn)

        tap("Add bookings to Calendar")
        compose.waitUntil(5_000) { shadowOf(compose.activity).lastRequestedPermission != null }
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.WRITE_CALENDAR in asked.requestedPermissions)
        compose.activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        waitFor("No access to Calendar")
        assertFalse(store.calendarSyncOn)
    }

    /** A kind of notification turned off is kept by the server; a locked group can't be. */
    @Test
    fun turnOffAKindOfNotification() {
        openYou("Notifications")
        tap("Laundry done")
        until { "done" in ada.notifyOff }
        compose.onNode(hasText("Laundry done") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).assertIsOff()
        compose.onNode(hasText("Safety") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).assertIsNotEnabled()
    }

    /** The admin's switch puts Admin in the tab bar. */
    @Test
    fun showAdminInTheTabBar() {
        openYou("Admin")
        tap("Show Admin in the tab bar")
        compose.onNode(hasText("Admin") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.runOnIdle { assertEquals(AppTab.Admin, store.tab) }
        assertTrue(Prefs.get(compose.activity).showAdminTab)
    }

    /** A manual check finds the latest version, then a newer one; its download with a wrong SHA-256 is refused. */
    @Test
    fun checkForUpdatesAndRefuseABadDownload() {
        server.release = Release(47, "1.5.3", apk)
        openYou("About")
        tap("Check for updates")
        waitFor("You have the latest version.")

        tap("Download updates automatically")
        server.release = Release(48, "1.6.0", apk, sha256 = sha256(byteArrayOf(1)))
        tap("Check for updates")
        waitFor("Version 1.6.0 is available (${Texts.megabytes(apk.size.toLong())}).")
        tap("Download update")
        waitFor("The download doesn't match what the laundry room published. Try again in a few minutes.")
        assertFalse(File(compose.activity.cacheDir, "updates/Laundry-48.apk").exists())
    }

    /** From the Machines banner: a download with a wrong SHA-256 is refused, and the banner says why. */
    @Test
    fun theBannerSaysWhyADownloadWasRefused() {
        server.release = Release(48, "1.6.0", apk, sha256 = sha256(byteArrayOf(1)))
        logIn("Ada", "secret1")
        tap("Laundry room")
        tap("Download update")
        waitFor("The download doesn't match what the laundry room published. Try again in a few minutes.")
    }

    /** The check at log-in finds a newer release (on a metered network it waits); its download is checked, and Install hands it to the phone's installer. */
    @Test
    fun downloadAndInstallAnUpdate() {
        server.release = Release(48, "1.6.0", apk)
        openYou("About")
        tap("Download update")
        waitFor("Version 1.6.0 is downloaded and ready to install.")
        val file = File(compose.activity.cacheDir, "updates/Laundry-48.apk")
        assertTrue(file.readBytes().contentEquals(apk))
        assertEquals(sha256(apk), Prefs.get(compose.activity).downloadedUpdateSha)

        // Robolectric's installer finishes a committed session at once and answers without a status,
        // which the app reads as a failure: the install intent reaches InstallReceiver and the update stays ready.
        tap("Install update")
        waitFor("The update couldn't be installed.")
        val status = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single { it.action == "com.welrovio.laundryroom.INSTALL_STATUS" }
        assertEquals(InstallReceiver::class.java.name, status.component?.className)
        compose.onNodeWithText("Install update").assertExists()
    }
}
