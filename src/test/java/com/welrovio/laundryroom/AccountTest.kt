package com.welrovio.laundryroom

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The You tab's Account page, on MainActivity's screen against the stub server. No passkey
 * provider answers under Robolectric, so adding a passkey is followed as far as the server's answer.
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest : ScreenTest() {
    /** L5: the Passkeys section offers "Add a passkey"; the server refuses it outside a fresh re-auth. */
    @Test
    fun addAPasskeyIsOfferedAndRefusedWithoutAFreshConfirmation() {
        val ada = server.room.addUser("Ada", "secret1", "0912", null)
        logIn("Ada", "secret1")
        compose.onNodeWithText("You").performClick()
        tap("Account")
        waitFor("No passkeys yet.")

        tap("Add a passkey")
        waitFor("Confirm it's you first.")
        assertTrue(ada.passkeys.isEmpty())
    }
}
