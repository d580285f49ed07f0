package com.welrovio.laundryroom

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welrovio.laundryroom.stub.ShadowCredentialManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The You tab's Account page, on MainActivity's screen against the stub server, with the software
 * authenticator standing in for the phone's passkey manager (see JoinTest).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class AccountTest : ScreenTest() {
    /** The Passkeys section offers "Add a passkey"; the phone makes one, which the app can't read back (the blanked id key). */
    @Test
    fun addAPasskey() {
        ShadowCredentialManager.passkeys.clear()
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        tap("Account")
        waitFor("No passkeys yet.")

        tap("Add a passkey")
        waitFor("This phone returned a passkey the laundry room can't use. Use a password instead.")
        assertEquals("127.0.0.1", ShadowCredentialManager.passkeys.single().rpId)
        assertTrue(ada.passkeys.isEmpty())
    }
}
