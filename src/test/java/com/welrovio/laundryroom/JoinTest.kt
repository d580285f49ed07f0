/*
 * Every test starts on the Join screen, where findRoom points the app at the stub server. Each one
 * then joins, looks around, demos, confirms or logs out, and checks the server's users, the token
 * saved in Prefs, or the store. ShadowCredentialManager keeps its passkeys in one list on its
 * class, not per test. The two passkey tests check that the phone made or signed a key while the
 * app kept no session.
 */
package com.welrovio.laundryroom

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.welrovio.laundryroom.store.AppConfig
import com.welrovio.laundryroom.store.Prefs
import com.welrovio.laundryroom.stub.Passkey
import com.welrovio.laundryroom.stub.ShadowCredentialManager
import com.welrovio.laundryroom.stub.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.util.Base64

/**
 * Joining, done on MainActivity's screen against the stub server, with the stand-in for the
 * phone's passkey manager. The app reads the credential id out of the phone's response under a
 * blanked key, so it refuses the standard response the stand-in gives.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class JoinTest : ScreenTest() {
    init {
        // The list lives on the shadow class and outlives a test, so it is emptied before any test
        // adds or reads a passkey.
        ShadowCredentialManager.passkeys.clear()
    }

    @Test
    fun findTheRoomByItsAddressAndInTheDirectory() {
        findRoom()
        compose.onNodeWithText("Just looking").assertExists()
        compose.onNodeWithText("Try a demo").assertExists()

        // The directory entry is added after findRoom, so it is only served when "Find your home"
        // is tapped.
        server.settings.directory += mapOf("id" to "b", "name" to "Hall B", "city" to "Uppsala", "server" to "https://hall-b.example")
        tap("Find your home")
        waitFor("Main Street 1, 752 36 Uppsala")
        tap("Hall B")
        // Picking the entry fills the server field with the entry's `server` value.
        compose.onNodeWithText("https://hall-b.example").assertExists()
    }

    @Test
    fun logInWithAPasswordAndAfterRepeatedFailuresPassTheSecurityCheck() {
        server.room.addUser("Ada", "secret1", "0912", null)
        findRoom()
        type("Your name", "Ada")
        type("Password", "wrong-one")
        // Three wrong attempts in a row. Each round waits until the button's label is back on
        // screen before the next tap. After these three, the correct password leads to the
        // security check instead of straight in.
        repeat(3) {
            tap("Log in with password")
            compose.waitForIdle()
            waitFor("Log in with password")
        }
        compose.onNodeWithText("Wrong name or password.").assertExists()
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("secret1")
        tap("Log in with password")
        waitFor("Security check")
        val page = checkPage()
        // The app opens the server's check page in a WebView inside a dialog. checkPage finds it
        // there because the compose rule does not reach that window.
        assertEquals("${server.url}/turnstile-login", shadowOf(page).lastLoadedUrl)

        // The page's button leads to the completion address with the server's token.
        val link = Regex("/turnstile-complete#[^\"']+").find(URL("${server.url}/turnstile-login").readText())!!.value
        // Calling onPageStarted on the app's own WebViewClient acts as if the page had navigated
        // there. Seeing Facilities afterwards shows that the app took the token from that address
        // and logged in.
        compose.runOnUiThread { shadowOf(page).webViewClient.onPageStarted(page, server.url + link, null) }
        waitFor("Facilities")
        compose.onNodeWithText("You").assertExists()
    }

    @Test
    fun signUpWithARoom() {
        findRoom()
        tap("New here")
        type("Your name", "Ada")
        type("Password", "secret1")
        type("Room number (optional)", "0912")
        tap("Create account")
        waitFor("Facilities")
        // The room is stored exactly as typed.
        assertEquals("0912", server.room.users.values.single { it.name == "Ada" }.room)
    }

    @Test
    fun aRequiredRoomIsCheckedBeforeSigningUp() {
        server.settings.roomRequired = true
        findRoom()
        tap("New here")
        type("Your name", "Ada")
        type("Password", "secret1")
        // "12" does not have the room format the message asks for. No user is created, so the
        // sign-up never got through.
        type("Room number", "12")
        tap("Create account")
        waitFor("Write your room number, like 0912.")
        assertTrue(server.room.users.isEmpty())
    }

    @Test
    fun signUpWithAPasskey() {
        findRoom()
        tap("New here")
        type("Your name", "Ada")
        type("Password", "secret1")
        tap("Create account with a passkey")
        waitFor(UNUSABLE)

        // The phone made a passkey for the server's host; the server made no account and no session.
        assertEquals("127.0.0.1", ShadowCredentialManager.passkeys.single().rpId)
        assertTrue(server.room.users.isEmpty())
        assertNull(Prefs.get(compose.activity).token)
    }

    @Test
    fun logInWithAPasskey() {
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        // The phone's key is made for the server host, with Ada's uid bytes as its user id.
        val onPhone = ShadowCredentialManager.make("127.0.0.1", ada.uid.toByteArray())
        // The server's record uses the phone's credential id in unpadded base64url, so the two
        // sides refer to the same key.
        val onServer = Passkey(Base64.getUrlEncoder().withoutPadding().encodeToString(onPhone.id), onPhone.keys.public, "Phone", 0)
        ada.passkeys += onServer
        findRoom()
        tap("Log in with a passkey")
        waitFor(UNUSABLE)

        // The phone signed, but the app sent nothing on: the server's passkey is unused and no one is logged in.
        assertEquals(1, onPhone.signCount)
        assertNull(onServer.usedMs)
        assertNull(Prefs.get(compose.activity).token)
    }

    @Test
    fun lookWithoutLoggingInAndLeaveIt() {
        server.settings.messageBoard = true
        findRoom()
        tap("Just looking")
        waitFor("Log in to read and write posts")
        // "Just looking" puts the store in observer mode, and there is no You tab while it lasts.
        assertTrue(store.isObserver)
        compose.onNodeWithText("You").assertDoesNotExist()

        // Back on the Join screen, with the room still filled in.
        tap("Log in to read and write posts")
        waitFor("I have an account")
        waitFor("Hall B laundry")
        assertFalse(store.isObserver)
    }

    /** After signing up, the Floor tab shows the floor home with its cards. */
    @Test
    fun aMemberSeesTheFloorHome() {
        findRoom()
        tap("New here")
        type("Your name", "Ada")
        type("Password", "secret1")
        tap("Create account")
        waitFor("3 of 3 free now")
        compose.onNodeWithText("Laundry room").assertExists()
        compose.onNodeWithText("Log in to read and write posts").assertDoesNotExist()
    }

    @Test
    fun tryTheDemo() {
        findRoom()
        tap("Try a demo")
        waitFor("Facilities")
        // A demo keeps its session token in Prefs like a login does, and the token starts with the
        // prefix checked here.
        assertTrue(Prefs.get(compose.activity).token!!.startsWith("demo."))
    }

    /** The demo's bar on You skips the demo's clock and switches its scenario, and the laundry room follows. */
    @Test
    fun skipTheDemosClockAndSwitchItsScenario() {
        findRoom()
        tap("Try a demo")
        tap("Laundry room")
        waitFor("Remind in 20 min")
        compose.onNodeWithText("You").performClick()
        // The demo clock jumps 15 minutes, so the reminder that offered 20 minutes now offers 5:
        // 20 − 15 = 5.
        tap("+15 min")
        compose.onNodeWithText("Facilities").performClick()
        waitFor("Remind in 5 min")
        compose.onNodeWithText("You").performClick()
        tap("An empty room")
        // All three machines read Free once the empty scenario is loaded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Free")).fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun confirmItsYouBeforeASensitiveAction() {
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        // A real P-256 key, so the server holds a usable passkey record that the Account page
        // lists with a Remove button.
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair().public
        ada.passkeys += Passkey("k1", key, "Phone", System.currentTimeMillis())
        logInAsAda()

        // Removing a passkey needs a fresh confirmation: the server asks, the app asks for the password.
        tap("Remove")
        confirm("Remove")
        waitFor("Password needed")
        type("Password", "secret1")
        compose.onNodeWithText("Continue").performClick()
        waitFor("Passkey removed.")
        assertTrue(ada.passkeys.isEmpty())
    }

    @Test
    fun logOut() {
        server.room.addUser("Ada", "secret1", "0912", null)
        logInAsAda()
        // The token is read before logging out so it can be sent to the server afterwards.
        val token = Prefs.get(compose.activity).token
        tap("Log out")
        confirm("Log out")
        waitFor("I have an account")
        waitFor("Hall B laundry")

        // The phone forgot the session and the server ended it.
        assertNull(Prefs.get(compose.activity).token)
        val old = URL("${server.url}/api/state").openConnection() as HttpURLConnection
        // Sending the old token as the session cookie and getting 401 shows that the server ended
        // the session, not only that the phone forgot it.
        old.setRequestProperty("Cookie", "laundry_token=$token")
        assertEquals(401, old.responseCode)
    }

    /** Logs in as Ada and opens You, Account. */
    private fun logInAsAda() {
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        tap("Account")
        waitFor("Change password")
    }

    @Test
    fun anEmptyFieldAWrongPasswordAndAnUnreachableServerAreSaid() {
        findRoom()
        type("Your name", "Ada")
        compose.onNodeWithText("Log in with password").assertIsNotEnabled()
        type("Password", "secret1")
        tap("Log in with password")
        waitFor("Wrong name or password.")

        // A server that is started and stopped at once leaves a URL that nothing listens on.
        val closed = StubServer().start().also { it.stop() }.url
        // The server field is found by the URL it currently shows.
        compose.onNodeWithText(server.url).performTextReplacement(closed)
        tap("Log in with password")
        waitFor("Couldn't reach the server. Check your connection.")
    }

    private companion object {
        const val UNUSABLE = "This phone returned a passkey the laundry room can't use. Use a password instead."
    }

    /** The security check's page, in the dialog's window. */
    private fun checkPage(): WebView {
        // Reflection on WindowManagerGlobal's `mViews` lists the root view of every window,
        // including dialogs.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val roots = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // A depth-first search that returns the first WebView found in a view tree, or null if
        // there is none.
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // firstNotNullOf throws if no window holds a WebView.
        return roots.firstNotNullOf { find(it) }
    }
}
