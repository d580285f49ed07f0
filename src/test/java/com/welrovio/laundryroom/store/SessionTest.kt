/*
 * Signs up through AppStore against a StubServer started for each test, then checks the token as
 * stored in the "laundry" preferences, where it is sealed and opens again through TokenVault.
 * Logging out must clear it locally and end it on the server; a failed sign-in must store nothing,
 * and a stored value that can't be opened reads as no token.
 */
package com.welrovio.laundryroom.store

import android.content.Context
import com.welrovio.laundryroom.data.ApiClient
import com.welrovio.laundryroom.data.ApiException
import com.welrovio.laundryroom.forgetSingletons
import com.welrovio.laundryroom.startWorkManager
import com.welrovio.laundryroom.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The session: kept sealed across the app's life, and cleared on log-out. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = StubServer().start()
    private val app = RuntimeEnvironment.getApplication().also { startWorkManager(it) }

    /**
     * JUnit builds a new instance for each test, so every test gets its own server from the field
     * initializers and stops it here.
     */
    @After
    fun tearDown() {
        server.stop()
        forgetSingletons()
    }

    @Test
    fun signUpKeepsTheSessionSealedAndLogOutClearsIt() = runBlocking {
        val store = AppStore.get(app)
        assertNull(store.signIn(server.url, newAccount = true, name = "Ada", password = "secret1", code = "", room = "0912"))
        assertEquals(Phase.Ready, store.phase)
        assertEquals("Ada", store.state?.me?.name)

        // Kept at rest sealed, not as the token the server set.
        val prefs = Prefs.get(app)
        val token = prefs.token!!
        val sealed = app.getSharedPreferences("laundry", Context.MODE_PRIVATE).getString("token", null)!!
        // The raw stored string must not contain the plain token, yet opening it must give the
        // token back.
        assertFalse(sealed.contains(token))
        assertEquals(token, TokenVault.open(sealed))
        assertEquals("Ada", prefs.savedApi()!!.state(null).me?.name)

        store.logOut()
        assertEquals(Phase.NeedsJoin, store.phase)
        assertNull(prefs.token)
        assertNull(prefs.savedApi())
        // The server let the session go too.
        val gone = runCatching { ApiClient(server.url, token).state(null) }.exceptionOrNull() as ApiException
        assertEquals(ApiException.Kind.Unauthorized, gone.kind)
    }

    @Test
    fun aWrongPasswordKeepsNoSessionAndADamagedSealOpensToNothing() = runBlocking {
        val store = AppStore.get(app)
        assertNull(store.signIn(server.url, true, "Ada", "secret1", "", "0912"))
        store.logOut()
        assertEquals("Wrong name or password.", store.signIn(server.url, false, "Ada", "nope-nope", "", ""))
        assertNull(Prefs.get(app).token)

        // commit() writes at once, so the following read sees the damaged value.
        app.getSharedPreferences("laundry", Context.MODE_PRIVATE).edit().putString("token", "not sealed").commit()
        assertNull(Prefs.get(app).token)
    }
}
